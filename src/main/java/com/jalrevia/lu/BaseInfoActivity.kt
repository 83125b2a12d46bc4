/*
 * Shows the signed-in user's profile, held in `uif`, and offers logout, an avatar change, profile
 * editing and a mobile-number change. To change the avatar, the user picks camera or gallery in a
 * dialog. The camera path first asks for permission, then captures into a cache file whose URI is
 * kept in `photoUri`, and `onActivityResult` sends either image to `uploadTx`. `uploadTx` scales,
 * compresses and Base64-encodes the image off the main thread, then reports the result back on the
 * UI thread. When the edit screen returns under request code 909, `refreshUserInfo` reloads the
 * profile from the server, stores it in `uif` and refreshes the same five text views that
 * `onCreate` filled.
 */
package com.jalrevia.lu

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.Snackbar
import android.support.v4.content.FileProvider
import android.support.v4.content.LocalBroadcastManager
import android.util.Base64
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.jalrevia.lu.service.ServiceMgr
import com.jalrevia.lu.util.sid
import com.jalrevia.lu.util.uid
import com.jalrevia.lu.util.uif
import com.jalrevia.lu.util.logout
import com.jalrevia.lu.util.readAll
import com.jalrevia.lu.util.safeExecute
import com.jalrevia.lu.widget.CircleImageView
import com.jalrevia.lu.widget.MyTitleBar
import com.jalrevia.lu.widget.TrackButton

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

import kotlinx.coroutines.experimental.async

class BaseInfoActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_base_info)
        findViewById<MyTitleBar>(R.id.toolbar).let {
            setupActionBar(it)
            it.setRightMenuClickListener {
                // Request code 909 is matched in `onActivityResult` to reload the profile after
                // editing.
                startActivityForResult(Intent(this@BaseInfoActivity, EditBaseInfoActivity::class.java), 909)
            }
        }
        // The profile is read once here, so these views stay as they are until `refreshUserInfo`
        // runs. Name and mobile fall back to an empty string; the other three fields are assigned
        // as they are.
        val uif = this@BaseInfoActivity.uif
        findViewById<TextView>(R.id.textView19).text = uif?.name ?: ""
        findViewById<TextView>(R.id.textView20).text = uif?.mobile ?: ""
        findViewById<TextView>(R.id.textView21).text = uif?.homeaddress
        findViewById<TextView>(R.id.textView22).text = uif?.address
        findViewById<TextView>(R.id.textView25).text = uif?.mail
        findViewById<TrackButton>(R.id.button8).setOnClickListener {
            // The server logout is fire-and-forget: its result is only printed, and the local
            // logout below runs whatever the server answers. The call takes the session before
            // that logout clears it.
            val call = ServiceMgr.luService.loginOut(sid ?: "", this@BaseInfoActivity.uid ?: "")
            async {
                val rel = call.execute()
                println(rel.isSuccessful)
                if(rel.isSuccessful){
                    println(rel.body()?.status)
                    println(rel.body()?.errorMsg)
                }else{
                    println(rel.message())
                }
            }

            // `sendBroadcastSync` runs the matching local receivers before it returns, so they see
            // the logout before `finish` closes this screen.
            this@BaseInfoActivity.logout()
            LocalBroadcastManager.getInstance(this@BaseInfoActivity)
                    .sendBroadcastSync(Intent("info.breezes.os.lu.yi41huigou.action.LOGOUT"))
            finish()
        }
        findViewById<TrackButton>(R.id.button6).setOnClickListener {
            // Position 0 is the camera, 1 is the gallery, and 2 ("cancel") falls through both
            // branches and does nothing.
            MaterialDialog.Builder(this@BaseInfoActivity).items("拍照", "相册", "取消")
                    .itemsCallback { _, _, position, _ ->
                        if (position == 0) {
                            // The camera is not opened here; it opens from `onPermissionsGranted`
                            // once the permission answer arrives.
                            requestPermissions(REQ_PERMISSIONS_1, Manifest.permission.CAMERA)
                        } else if (position == 1) {
                            startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQ_PICK_IMAGE)
                        }
                    }.show()
        }
        findViewById<TrackButton>(R.id.button7).setOnClickListener {
            startActivity(Intent(this@BaseInfoActivity, ChangeMobileActivity::class.java))
        }
        Glide.with(applicationContext)
                .load(uif?.logo)
                .fitCenter()
                .into(findViewById<CircleImageView>(R.id.imageView6))
    }

    /**
     * Set just before the camera starts and read when the `REQ_TAKE_PHOTO` result comes back,
     * because the capture intent's result carries no URI of its own.
     */
    var photoUri: Uri? = null
    override fun onPermissionsGranted(reqCode: Int, granted: Boolean, results: Array<Int>, names: Array<String>) {
        if (granted) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // A random UUID file name gives each capture its own file in `cacheDir`. The camera
            // app writes the photo there through `EXTRA_OUTPUT`, so earlier photos are never
            // overwritten.
            photoUri = FileProvider.getUriForFile(this@BaseInfoActivity,
                    "info.breezes.os.lu.yi41huigou.provider",
                    File(cacheDir, String.format("%s.jpg", UUID.randomUUID())))
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            intent.putExtra(MediaStore.EXTRA_SHOW_ACTION_ICONS, false)
            startActivityForResult(intent, REQ_TAKE_PHOTO)
        } else {
            Snackbar.make(findViewById(R.id.root), "需要打开摄像头才能拍照.",
                    Snackbar.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only `RESULT_OK` results are handled; cancelled or failed results, and unknown request
        // codes, go to `super`.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_TAKE_PHOTO) {
                uploadTx(photoUri!!)
            } else if (requestCode == REQ_PICK_IMAGE) {
                // The gallery returns the chosen image's content URI in `data.data`.
                uploadTx(data!!.data)
            } else if(resultCode == Activity.RESULT_OK && requestCode == 909){
                refreshUserInfo()
            }else {
                super.onActivityResult(requestCode, resultCode, data)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun uploadTx(uri: Uri) {
        val dialog = ProgressDialog.show(this@BaseInfoActivity, null, "正在上传，请稍等.....", false)
        async {
            val rel = try {
                val bytes = uri.readAll(this@BaseInfoActivity)
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                // Both sides become 512 regardless of the source's aspect ratio, so a 1024x768
                // photo is stretched to 512x512.
                val scale = Bitmap.createScaledBitmap(bitmap, 512, 512, false)
                bitmap.recycle()
                val bao = ByteArrayOutputStream()
                // JPEG quality 90. `Base64.DEFAULT` below also inserts line breaks into the
                // encoded text.
                scale.compress(Bitmap.CompressFormat.JPEG, 90, bao)
                scale.recycle()
                // A null session or user id makes `!!` throw inside the try, so that case also
                // ends as a failed upload.
                ServiceMgr.luService.uploadTx(sid!!, this@BaseInfoActivity.uid!!, Base64.encodeToString(bao.toByteArray(), Base64.DEFAULT)).execute()
            } catch (e: Exception) {
                // A file that can't be read or decoded as an image, or a failed request, fails the
                // upload below
                e.printStackTrace()
                null
            }
            runOnUiThread {
                dialog.dismiss()
                // Success needs both an HTTP success and a body status of 1; anything else,
                // including a null result from the catch, shows the failure message.
                if (rel != null && rel.isSuccessful && rel.body()?.status == 1) {
                    Snackbar.make(findViewById(R.id.root), "修改成功", Snackbar.LENGTH_SHORT).show()
                    // The view shows the local image URI directly instead of reloading the avatar
                    // from the server.
                    findViewById<CircleImageView>(R.id.imageView6).setImageURI(uri)
                } else {
                    Snackbar.make(findViewById(R.id.root), "修改失败，请稍后重试", Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun refreshUserInfo(){
        // This dialog cannot be cancelled, so the screen stays blocked until the request finishes.
        val dialog = ProgressDialog.show(this@BaseInfoActivity, null,
                "正在加载数据,请稍等.....", true, false)
        async {
            val rel = ServiceMgr.luService.getUserInfo(sid!!, this@BaseInfoActivity.uid!!).safeExecute()
            println(rel.body() ?: "")
            // `uif` is replaced whenever the body carries a `userInfo`, even if its status is not
            // 1, while the views below update only on status 1.
            rel.body()?.userInfo?.let { this@BaseInfoActivity.uif = it }
            this@BaseInfoActivity.runOnUiThread {
                dialog.dismiss()
                if (rel.isSuccessful && rel.body()?.status == 1) {
                    findViewById<TextView>(R.id.textView19).text = rel.body()?.userInfo?.name ?: ""
                    findViewById<TextView>(R.id.textView20).text = rel.body()?.userInfo?.mobile ?: ""
                    findViewById<TextView>(R.id.textView21).text = rel.body()?.userInfo?.homeaddress
                    findViewById<TextView>(R.id.textView22).text = rel.body()?.userInfo?.address
                    findViewById<TextView>(R.id.textView25).text = rel.body()?.userInfo?.mail
                }
            }
        }
    }
}
