/*
 * Lets the user take a face photo, preview it and upload it, then reports the outcome to the
 * calling screen. Either capture button opens TakePhotoActivity with a new cache-file URI under
 * request 500. When that returns OK, onActivityResult stores the URI in photoUri, swaps the
 * buttons and shows the image. The upload button Base64-encodes photoUri on a background coroutine
 * and sends it. It then finishes with RESULT_OK, or shows an alert, on the UI thread. A photo must
 * be taken before uploading; otherwise the upload fails and only the alert appears.
 */
package com.jalrevia.lu

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.constraint.Group
import android.support.design.widget.Snackbar
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.Button
import com.bumptech.glide.Glide
import com.jalrevia.lu.service.ServiceMgr
import com.jalrevia.lu.util.safeExecute
import com.jalrevia.lu.util.toFileBase64
import com.jalrevia.lu.widget.MyTitleBar
import com.jalrevia.lu.widget.ResizableImageView
import kotlinx.coroutines.experimental.async
import java.io.File
import java.util.UUID

class FaceRecognitionActivity : BaseActivity() {
    /**
     * Set by onActivityResult for request 500 and by onPermissionsGranted before its capture
     * starts, and read by the upload; it stays null until one of those runs.
     */
    var photoUri: Uri? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_face_recognition)
        this.setupActionBar(findViewById<MyTitleBar>(info.breezes.os.lu.yi41huigou.R.id.toolbar))

        initView()
    }

    private fun initView() {

        // Each call picks a random UUID file name in cacheDir, so a retake never reuses an earlier
        // file; the photo comes back through onActivityResult under request 500.
        val toCamera = {
            val intent = Intent(this, TakePhotoActivity::class.java)
            intent.putExtra(OR, SCREEN_ORIENTATION_REVERSE_PORTRAIT)
            intent.putExtra(TIPS, "")
            intent.putExtra(FACE, 1)
            val fName = String.format("%s.jpg", UUID.randomUUID())
            intent.data = FileProvider.getUriForFile(this, "info.breezes.os.lu.yi41huigou.provider", File(cacheDir, fName));
            startActivityForResult(intent, 500)
        }

        val button17 = findViewById<Button>(R.id.button17)
        button17.setOnClickListener { toCamera() }
        //重新拍照
        val button13 = findViewById<Button>(R.id.button13)
        button13.setOnClickListener { toCamera() }
        //上传
        val button14 = findViewById<Button>(R.id.button14)
        button14.setOnClickListener {
            // The dialog cannot be cancelled by the user, so it stays up until the UI-thread block
            // below dismisses it.
            val dialog = ProgressDialog.show(this, null, "请稍后.....", true, false)
            async {
                //upload
                // A failed request has no parsed body, so the alert falls back to the generic
                // message.
                val response = try {
                    ServiceMgr.luService.UploadIdPhotoMe(null, null,null,photoUri?.toFileBase64(this@FaceRecognitionActivity)!!, 0).safeExecute()
                } catch (e: Exception) {
                    // No photo, or one that can't be read, is not sent, and the failure is shown
                    e.printStackTrace()
                    null
                }
                // async runs off the main thread, so the dialog and activity calls must be posted
                // back to the UI thread.
                runOnUiThread {

                    dialog.dismiss()
                    // Success needs all three checks: a response, an HTTP success code and a body
                    // status of 1; any other case falls to the alert, which uses the body's
                    // errorMsg when it has one.
                    if (response != null && response.isSuccessful && response.body()?.status == 1) {
                        setResult(RESULT_OK, Intent().apply {
                            putExtra(CODE, 0)
                        })
                        finish()
                    } else {
                        AlertDialog.Builder(this@FaceRecognitionActivity)
                            .setTitle(null)
                            .setMessage(
                                response?.body()?.errorMsg ?: "请求失败,请稍候重试"
                            )
                            .setPositiveButton("确定", null)
                            .show()
                    }
                }
            }
        }

    }

    /**
     * Reports RESULT_CANCELED when the user leaves with the back key.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        setResult(RESULT_CANCELED)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed capture leaves the screen and any earlier photoUri unchanged.
        if (RESULT_OK != resultCode) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        when (requestCode) {
            500 -> {
                // The check group holds the retake and upload controls; the first capture button
                // is hidden once a photo exists, and data is assumed to carry the photo URI.
                val group = findViewById<Group>(R.id.group_check)
                group.visibility = View.VISIBLE
                val button17 = findViewById<Button>(R.id.button17)
                button17.visibility = View.GONE
                photoUri = data!!.data
                Glide.with(this).load(data.data).into(findViewById<ResizableImageView>(R.id.imageView))

            }
        }
    }

    override fun onPermissionsGranted(reqCode: Int, granted: Boolean, results: Array<Int>, names: Array<String>) {

        if (granted) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val fName = String.format("%s.jpg", UUID.randomUUID())
            photoUri = FileProvider.getUriForFile(
                this,
                "info.breezes.os.lu.yi41huigou.provider",
                File(cacheDir, fName)
            )
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            intent.putExtra(MediaStore.EXTRA_SHOW_ACTION_ICONS, false)
            // Request 909 is kept as is and any other code becomes REQ_TAKE_PHOTO;
            // onActivityResult here only reacts to 500.
            startActivityForResult(intent, if (reqCode != 909) BaseActivity.REQ_TAKE_PHOTO else 909)
        } else {
            // Without camera permission no capture starts; only a short notice is shown.
            Snackbar.make(findViewById<ConstraintLayout>(R.id.root), "需要打开摄像头才能完成实人认证.", Snackbar.LENGTH_SHORT).show()
        }
    }

}
