/*
 * Guides the user through photographing one side of an identity card, checking it by OCR, showing
 * the recognised fields and uploading them. The side comes from the isIdCardFront intent extra,
 * and initView wires buttons that open TakePhotoActivity with request 500 for the front or 600 for
 * the back. onActivityResult sends the returned image to Pelmelix.fppIdCardOcr in a background
 * coroutine. Its callback, back on the UI thread, stores the Uri and Card and moves step from 1 to
 * 2, whose setter swaps the visible buttons and info group. The submit buttons then upload through
 * ServiceMgr.luService and finish with RESULT_OK only when the reply has status 1.
 */
package com.jalrevia.lu

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.constraint.Group
import android.support.design.widget.Snackbar
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.jalrevia.lu.service.ServiceMgr
import com.jalrevia.lu.util.readAll
import com.jalrevia.lu.util.safeDismiss
import com.jalrevia.lu.util.safeExecute
import com.jalrevia.lu.util.toFileBase64
import com.jalrevia.lu.widget.MyTitleBar
import com.jalrevia.lu.widget.ResizableImageView

import java.io.File
import java.util.UUID

import kotlinx.coroutines.experimental.async

import pelmelix.Card
import pelmelix.ICORel
import pelmelix.IdCardOcrCallback
import pelmelix.Pelmelix

class IDCardAuthActivity : BaseActivity() {

    /**
     * Selects which card side the screen handles. The setter switches the heading between the
     * front and back labels and clears the preview image. It must be set before step, because the
     * step setter reads it.
     */
    private var isIdCardFront: Boolean = true
        set(value) {
            field = value
            findViewById<TextView>(R.id.textView42).text = if(value) "身份证正面照" else
                "身份证反面照"
            findViewById<ResizableImageView>(R.id.imageView).setImageDrawable(null)
        }
    /**
     * Image Uris accepted by OCR. Each is set only after a successful front (500) or back (600)
     * check and is read by the matching upload method.
     */
    var idCardFront: Uri? = null
    var idcardBack: Uri? = null
    /**
     * Screen stage: 1 shows only the capture button for the chosen side, and any other value shows
     * the recognised fields. Example: with isIdCardFront false and step 2, button10, button15 and
     * the front group are hidden, the back group is shown, and issued and validDate are copied
     * into textView54 and textView56 when idCard is set.
     */
    private var step:Int = 1
        set(value) {
            field = value
            when(value) {
                1 -> {
                    findViewById<Group>(R.id.group_idcad_info).visibility = View.GONE
                    findViewById<Group>(R.id.group_idcad_back_info).visibility = View.GONE
                    findViewById<Button>(R.id.button10).visibility = if(isIdCardFront)
                        View.VISIBLE else
                        View.GONE
                    findViewById<Button>(R.id.button15).visibility = if(isIdCardFront)
                        View.GONE else
                        View.VISIBLE
                }
                else -> {
                    findViewById<Button>(R.id.button10).visibility = View.GONE
                    findViewById<Button>(R.id.button15).visibility = View.GONE
                    findViewById<Group>(R.id.group_idcad_info).visibility = if(isIdCardFront)
                        View.VISIBLE else
                        View.GONE
                    findViewById<Group>(R.id.group_idcad_back_info).visibility = if(isIdCardFront)
                        View.GONE else
                        View.VISIBLE

                    // Fields are copied only when a card is stored, so idCard must be assigned
                    // before step is set to 2.
                    if(isIdCardFront && idCard != null) {
                        findViewById<TextView>(R.id.textView44).text = idCard!!.name
                        findViewById<TextView>(R.id.textView46).text = idCard!!.gender
                        findViewById<TextView>(R.id.textView48).text = idCard!!.race
                        findViewById<TextView>(R.id.textView50).text = idCard!!.birthday
                        findViewById<TextView>(R.id.textView52).text = idCard!!.idCardNum
                    } else if(!isIdCardFront && idCard != null) {
                        findViewById<TextView>(R.id.textView54).setText(idCard!!.issued)
                        findViewById<TextView>(R.id.textView56).setText(idCard!!.validDate)
                    }
                }
            }

        }

    /**
     * Output target of the camera capture started in onPermissionsGranted. It is replaced by a new
     * cache-file Uri on each grant.
     */
    var photoUri: Uri? = null;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_idcard_auth)
        setupActionBar(findViewById<MyTitleBar>(info.breezes.os.lu.yi41huigou.R.id.toolbar))


        initView()
    }

    /**
     * Recognised card data shared by both OCR callbacks and both upload methods. When it already
     * holds a card, the back callback merges into it rather than replacing it.
     */
    var idCard: Card? = null



    /**
     * Uploads the front fields and picture. The progress dialog is not cancelable, so the user
     * waits until the call returns or throws.
     */
    private fun reqIDCardFront() {
        val dialog = ProgressDialog.show(this, null, "正在提交.....", true, false)
        async {
            val luService = ServiceMgr.luService
            // name, gender and idCardNum are force-unwrapped, as is idCardFront. This call
            // therefore assumes the request-500 branch has already stored a recognised front card
            // and its image.
            // A network failure gives code 600, so the retry-snackbar branch is taken
            val response = try {
                luService.UploadIdPhotoFront(name = idCard!!.name!!, gender = idCard!!.gender!!,
                        race = idCard!!.race, address = idCard!!.address, birthday = idCard!!.birthday,
                        idCardNum = idCard!!.idCardNum!!,
                        photo = idCardFront!!.toFileBase64(this@IDCardAuthActivity)).safeExecute()
            } catch (e: Exception) {
                // A picture that can't be read, or a card without one of those fields, takes it too
                e.printStackTrace()
                null
            }
            // Dismissed in the coroutine before the result is inspected, so both outcomes close
            // it.
            dialog.safeDismiss()
            runOnUiThread {
                val rel = response?.body()
                // Success needs an HTTP success, a parsed body and status 1. Any other case,
                // including an exception that left response null, keeps the screen open with a
                // retry snackbar.
                if(response != null && response.isSuccessful && rel != null && rel.status == 1) {
                    // The caller receives RESULT_OK with CODE set to 0.
                    this@IDCardAuthActivity.setResult(Activity.RESULT_OK, Intent().putExtra(CODE, 0))

                    finish()
                } else {
                    Snackbar.make(findViewById<ConstraintLayout>(R.id.root), "提交失败，请重试！", Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }
    private fun reqIDCardBack() {
        val dialog = ProgressDialog.show(this, null, "正在提交.....", true, false)
        async {
            val luService = ServiceMgr.luService
            val response = try {
                // Unlike the front upload, missing back fields are sent as empty strings. Only a
                // missing or unreadable back image makes the call throw and leaves response null.
                luService.UploadIdPhotoBack(validDate = idCard?.validDate ?: "", issued = idCard?.issued ?: "",
                        photo = idcardBack!!.toFileBase64(this@IDCardAuthActivity)).safeExecute()
            } catch (e: Exception) {
                // A picture that can't be read
                e.printStackTrace()
                null
            }

            dialog.safeDismiss()
            runOnUiThread {
                val rel = response?.body()
                if(response != null && response.isSuccessful && rel != null && rel.status == 1) {
                    this@IDCardAuthActivity.setResult(Activity.RESULT_OK, Intent().putExtra(CODE, 0))
                    finish()
                } else {
                    Snackbar.make(findViewById<ConstraintLayout>(R.id.root), "提交失败，请重试！", Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun initView() {
        // Defaults to the front side when the extra is absent. Setting it first lets the step
        // assignment below choose the right capture button.
        isIdCardFront = intent.getBooleanExtra("isIdCardFront", true)
        step = 1
        // Shared by button10 and button11, so both the first capture and a retake open the photo
        // screen with request code 500. Each tap passes, as data, a new random jpg Uri in
        // cacheDir.
        val frontListener = View.OnClickListener {
            startActivityForResult(Intent(this@IDCardAuthActivity, TakePhotoActivity::class.java).apply {
                putExtra("contentType", "IDCardFront")
                putExtra(OR, SCREEN_ORIENTATION_LANDSCAPE)
                data = FileProvider.getUriForFile(
                        this@IDCardAuthActivity,
                        "info.breezes.os.lu.yi41huigou.provider",
                        File(cacheDir, "${UUID.randomUUID()}.jpg")
                )
            }, 500)
        }
        findViewById<Button>(R.id.button10).setOnClickListener(frontListener)
        findViewById<Button>(R.id.button11).setOnClickListener(frontListener)
        findViewById<Button>(R.id.button12).setOnClickListener {
            reqIDCardFront()
        }

        // Works like the front listener, but with content type IDCardBack and request code 600,
        // which onActivityResult matches.
        val backListener = View.OnClickListener {
            startActivityForResult(Intent(this@IDCardAuthActivity, TakePhotoActivity::class.java).apply {
                putExtra("contentType", "IDCardBack")
                putExtra(OR, SCREEN_ORIENTATION_LANDSCAPE)
                data = FileProvider.getUriForFile(
                        this@IDCardAuthActivity,
                        "info.breezes.os.lu.yi41huigou.provider",
                        File(cacheDir, "${UUID.randomUUID()}.jpg")
                )
            }, 600)
        }
        findViewById<Button>(R.id.button15).setOnClickListener(backListener)
        findViewById<Button>(R.id.button13).setOnClickListener(backListener)
        findViewById<Button>(R.id.button14).setOnClickListener {
            reqIDCardBack()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed capture leaves the current step and stored card unchanged.
        if(resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        if(requestCode == 500) {
            val dialog = ProgressDialog.show(this, null, "正在验证",true, false)
            // OCR runs in a background coroutine, and the callback touches views only through
            // runOnUiThread.
            async {

                Pelmelix.fppIdCardOcr(data!!.data.readAll(this@IDCardAuthActivity), "YOUR_FPP_API_KEY", "YOUR_FPP_API_SECRET", object: IdCardOcrCallback{
                    override fun icoCallback(rel: ICORel?, code: Long, error: java.lang.Exception?) {
                        println("fpp id ocr:${rel},${code},${error}")

                        runOnUiThread {
                            dialog.dismiss();
                            // The image is accepted only when exactly one card is found, it is an
                            // identity card and its side is front. For example, two detected cards
                            // give cardCount 2 and the snackbar. Short-circuiting stops getCard(0)
                            // from running when no result or no card came back.
                            if(rel == null || rel.cardCount != 1L || !rel.getCard(0L).isIdCard || rel.getCard(0L).side != "front") {
                                Snackbar.make(findViewById<ConstraintLayout>(R.id.root),"验证失败，请重新选择", Snackbar.LENGTH_SHORT).show()
                                return@runOnUiThread
                            }

                            idCardFront = data.data
                            findViewById<ResizableImageView>(R.id.imageView).setImageURI(data.data)
                            // Assigned before step so that the step setter can fill the front
                            // fields from it.
                            idCard = rel.getCard(0L)
                            step = 2

                        }
                    }
                })
            }
        } else if(requestCode == 600) {
            val dialog = ProgressDialog.show(this, null, "正在验证",true, false)
            async {

                Pelmelix.fppIdCardOcr(data!!.data.readAll(this@IDCardAuthActivity), "YOUR_FPP_API_KEY", "YOUR_FPP_API_SECRET", object: IdCardOcrCallback{
                    override fun icoCallback(rel: ICORel?, code: Long, error: java.lang.Exception?) {
                        println("fpp id ocr:${rel},${code},${error}")

                        runOnUiThread {
                            dialog.dismiss();
                            if(rel == null || rel.cardCount != 1L || !rel.getCard(0L).isIdCard || rel.getCard(0L).side != "back") {
                                Snackbar.make(findViewById<ConstraintLayout>(R.id.root),"验证失败，请重新选择", Snackbar.LENGTH_SHORT).show()
                                return@runOnUiThread
                            }


                            // When a front card is already held, only validDate and issued are
                            // copied onto that same object, which keeps the front fields. With no
                            // card yet, the back Card itself becomes idCard, and reqIDCardBack
                            // reads its fields.
                            idCard = idCard?.apply {
                                rel.getCard(0L).let {
                                    validDate = it.validDate
                                    issued = it.issued
                                }
                            } ?: rel.getCard(0L)

                            idcardBack = data.data
                            findViewById<ResizableImageView>(R.id.imageView).setImageURI(data.data)
                            step = 2

                        }
                    }
                })
            }
        } else {
            // Request codes other than 500 and 600 go to the base class.
            super.onActivityResult(requestCode, resultCode, data)
        }


    }

    /**
     * Handles the outcome of a permission request. When it is granted, this starts the system
     * camera with an output Uri rather than TakePhotoActivity.
     */
    override fun onPermissionsGranted(reqCode: Int, granted: Boolean, results: Array<Int>, names: Array<String>) {
        if(granted) {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            photoUri = FileProvider.getUriForFile(this, "info.breezes.os.lu.yi41huigou.provider", File(cacheDir, "${UUID.randomUUID()}.jpg"));
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            takePictureIntent.putExtra(MediaStore.EXTRA_SHOW_ACTION_ICONS, false)
            // Request code 909 is passed through unchanged, and every other reqCode is mapped to
            // REQ_TAKE_PHOTO. The photo is written to photoUri, a new cache file each time.
            startActivityForResult(takePictureIntent, if(reqCode == 909) 909 else  REQ_TAKE_PHOTO)
        } else {
            // A denied permission only shows a message, and no capture is started.
            Snackbar.make(findViewById<ConstraintLayout>(R.id.root), "需要打开摄像头才能完成实人认证.", Snackbar.LENGTH_SHORT).show()
        }
    }



    override fun onBackPressed() {
        // Marks the result as cancelled before the default back handling finishes the activity.
        this.setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }
}
