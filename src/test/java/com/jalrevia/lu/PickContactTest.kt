/*
 * Checks the contact picker that the page opens through its bridge. The picker starts an
 * ACTION_PICK request, looks up the returned contact and its number through the contacts provider,
 * and calls onContactPicked on the page that asked. DeviceContacts answers those lookups for the
 * single contact with id 7, under ContactsContract.AUTHORITY. A refused permission or a cancelled
 * pick still finishes the picker and calls onContactPicked with false.
 */
package com.jalrevia.lu

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import com.jalrevia.lu.widget.AppApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The device's part: a contacts provider holding Alice, id 7, with one number.
 */
class DeviceContacts : ContentProvider() {
    override fun onCreate() = true

    /**
     * The first path segment selects the table: a contacts URI returns the row only for id 7, and
     * any other URI is answered as the phone-number lookup.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            if (uri.pathSegments[0] == "contacts") MatrixCursor(arrayOf(Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER)).apply {
                if (ContentUris.parseId(uri) == 7L) addRow(arrayOf<Any>(7L, "Alice", 1))
            } else MatrixCursor(arrayOf(Phone.NUMBER)).apply {
                // The selection is compared as exact text, so the number comes back only if the
                // picker asks for contact id 7 in this same form and not through arguments.
                if (selection == "${Phone.CONTACT_ID} = 7") addRow(arrayOf<Any>("13800000000"))
            }

    /**
     * Only query is used; the remaining methods do nothing.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class PickContactTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own page and its own last
     * script.
     */
    private val page = openPage().get()

    private fun openPicker(): PickContactActivity {
        (shadowOf(page.webView).getJavascriptInterface("TmApp") as AppApi).pickContact()
        return Robolectric.buildActivity(PickContactActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
    }

    private fun pageGot() = shadowOf(page.webView).lastEvaluatedJavascript

    @Test
    fun pickedContactGoesBackToThePage() {
        // Registered under the real contacts authority, so the picker's queries through the
        // content resolver reach this provider.
        Robolectric.setupContentProvider(DeviceContacts::class.java, ContactsContract.AUTHORITY)
        // With the permission granted beforehand, the picker goes straight to ACTION_PICK and asks
        // for no permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        val picker = openPicker()
        val pick = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, 7)))
        // The lookup and the call to the page run as posted work, so the looper must idle before
        // the checks.
        ShadowLooper.idleMainLooper()
        assertTrue(picker.isFinishing)
        assertEquals("try{onContactPicked(true,\"Alice\",\"13800000000\");}catch(e){console.log(e);}", pageGot())
    }

    @Test
    fun refusedPermissionOrCancelledPickIsAFailure() {
        val refused = openPicker()
        // Denial is passed in through the permission callback itself, and the picker answers it
        // with an alert whose positive button ends the pick.
        refused.onRequestPermissionsResult(90, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_DENIED))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(refused.isFinishing)
        assertTrue(pageGot().startsWith("try{onContactPicked(false,"))

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Replaces the last evaluated script, so the next startsWith check can only pass on a call
        // that the cancelled pick made.
        page.webView.evaluateJavascript("", null)
        val cancelled = openPicker()
        val pick = shadowOf(cancelled).nextStartedActivityForResult
        // A cancelled pick comes back with no data, and the picker must handle the null intent.
        shadowOf(cancelled).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        ShadowLooper.idleMainLooper()
        assertTrue(cancelled.isFinishing)
        assertTrue(pageGot().startsWith("try{onContactPicked(false,"))
    }
}
