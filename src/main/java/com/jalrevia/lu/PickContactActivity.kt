/*
 * Lets the user pick one contact from the system contacts picker and reports the outcome through a
 * local broadcast with action ACTION_PICK_CONTACT. Each broadcast echoes the caller's REQ_ID.
 * READ_CONTACTS is requested first when missing (request code 90), and the picker is launched with
 * request code 99. A picked contact is resolved to a name and a phone number by two
 * content-resolver queries and sent with CODE 0. Cancelling the picker sends CODE -1, as does
 * pressing the button of the permission-refused dialog.
 */
package com.jalrevia.lu

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v4.content.ContextCompat

class PickContactActivity : BaseActivity() {
    private lateinit var requestId: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept so that every broadcast sent from this screen can be matched to the request that
        // started it.
        requestId = intent.getStringExtra(REQ_ID)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
            == PackageManager.PERMISSION_GRANTED
        ) {
            startActivityForResult(
                Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                99
            )
        } else {
            // The answer arrives in onPermissionsGranted with reqCode 90.
            requestPermissions(90, Manifest.permission.READ_CONTACTS)
        }
    }

    override fun onPermissionsGranted(
        reqCode: Int,
        granted: Boolean,
        results: Array<Int>,
        names: Array<String>
    ) {
        // Only the first result is checked because a single permission was requested; any other
        // request code also ends in the refusal dialog.
        if (reqCode == 90 && results[0] == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(
                Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                99
            )
        } else {
            // The CODE -1 broadcast and finish happen only when the dialog's button is pressed.
            AlertDialog.Builder(this)
                .setTitle(null)
                .setMessage("需要读取联系人的权限才能选取联系人")
                .setPositiveButton(
                    "确定",
                    DialogInterface.OnClickListener { di, i ->
                        sendLocalBroadcast(Intent().apply {
                            action = ACTION_PICK_CONTACT
                            putExtra(REQ_ID, requestId)
                            putExtra(CODE, -1)
                        })
                        finish()
                    })
                .show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 99 is the code used by both picker launches; other results go to the base class.
        if (requestCode == 99) {
            sendLocalBroadcast(Intent().apply {
                action = ACTION_PICK_CONTACT
                putExtra(REQ_ID, requestId)
                if (resultCode == RESULT_OK) {
                    putExtra(CODE, 0)
                    // On RESULT_OK the picked contact's URI is read from the returned intent; the
                    // !! throws if no intent came back.
                    val contactData = data!!.data
                    val (name, number) = getContactPhone(contactData)
                    putExtra(NAME, name)
                    putExtra(PHONE, number)
                } else {
                    putExtra(CODE, -1)
                }
            })
            // Finishing in both branches makes this screen a one-shot: one pick, one broadcast.
            finish()
        } else super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * 读取uri对应联系人的姓名和电话
     */
    private fun getContactPhone(uri: Uri): Pair<String, String> {
        // Stays empty for a contact without a phone number or without a readable number column, so
        // the caller gets the name with an empty phone.
        var contactPhone = ""
        var phoneCursor: Cursor? = null
        val cursor = contentResolver.query(uri, null, null, null, null)
        if (cursor != null && cursor.moveToNext()) {
            val contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID)) // 获取联系人ID
            val contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)) // 获取联系人的姓名
            val phoneNum =
                cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) // 联系人是否有电话号码
            if (phoneNum != 0) {
                // 获得联系人的电话号码
                phoneCursor = contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
                    null,
                    null
                )
                if (phoneCursor != null && phoneCursor.moveToNext()) {
                    val index = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    if (index != -1) {
                        contactPhone = phoneCursor.getString(index)
                    }
                }
                // Both cursors are closed before returning. The second cursor is closed here, and
                // the contact cursor on the next lines.
                phoneCursor?.close()
            }
            cursor.close()
            return Pair(contactName, contactPhone)
        }
        // Reached when the query gave no cursor or no row; the result is then an empty name and
        // phone.
        cursor?.close()
        return Pair("", "")
    }
}
