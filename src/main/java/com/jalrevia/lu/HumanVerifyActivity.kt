/*
 * Runs an identity check for one request: the user photographs the front of an identity card, then
 * the back, then their own face, and submits the results. Each photo comes from TakePhotoActivity
 * under its own request code: 500 for the front, 600 for the back and 700 for the face.
 * onActivityResult passes each result to an OCR or face-compare call run in async, and that call's
 * callback returns to the UI thread to store the Uri and show the picture. The fields below are
 * the shared state that the submit button checks before it sends everything through
 * ServiceMgr.luService.humanVerify. The outcome, either a successful submit or a back-press
 * cancel, goes out as a local broadcast tagged with reqId.
 */
package com.jalrevia.lu

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.Snackbar
import android.support.v4.content.FileProvider
import com.jalrevia.lu.service.ServiceMgr
import com.jalrevia.lu.util.sid
import com.jalrevia.lu.util.uid
import com.jalrevia.lu.util.hideKeyboard
import com.jalrevia.lu.util.readAll
import com.jalrevia.lu.util.toFileBase64
import com.jalrevia.lu.widget.CompatEditText
import kotlinx.android.synthetic.main.activity_human_verify.*
import kotlinx.coroutines.experimental.async
import pelmelix.Card
import pelmelix.FPRel
import pelmelix.FaceCompareCallback
import pelmelix.ICORel
import pelmelix.IdCardOcrCallback
import pelmelix.Pelmelix
import java.io.File
import java.util.UUID

class HumanVerifyActivity : BaseActivity() {

    /**
     * Read from the launching intent's REQ_ID extra in onCreate and echoed in every
     * ACTION_HUMAN_VERIFY broadcast, so the receiver can match the outcome to its request.
     */
    lateinit var reqId: String

    var idCardFront: Uri? = null
    var idcardBack: Uri? = null
    var photoUri: Uri? = null
    var humanUri: Uri? = null
    /**
     * Set only when front-side OCR finds exactly one card that is an identity card with side
     * "front"; its number, name, address, birthday and race fill the submission.
     */
    var idCard: Card? = null

    /**
     * Stays 0 until a face comparison returns a positive score, and submit treats 0 as "face step
     * not done".
     */
    var confidence: Float = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_human_verify)
        reqId = intent.getStringExtra(REQ_ID)
        setupActionBar(toolbar)
        // Front photo: a landscape capture with a tip to place the card inside the dashed frame,
        // written to a new random-named jpg in cacheDir and exposed through FileProvider; the
        // result returns under code 500.
        imageView3.setOnClickListener {
            startActivityForResult(
                    Intent(this, TakePhotoActivity::class.java).apply {
                        putExtra(OR, SCREEN_ORIENTATION_LANDSCAPE)
                        putExtra(TIPS, "请将身份证放置到虚线框内")
                        data = FileProvider.getUriForFile(this@HumanVerifyActivity, "info.breezes.os.lu.yi41huigou.provider", File(cacheDir, String.format("%s.jpg", UUID.randomUUID())))
                    }, 500)
        }
        // Back photo: the same capture setup as the front, but its result returns under code 600
        // so it is checked for side "back".
        imageView18.setOnClickListener {
            startActivityForResult(
                    Intent(this, TakePhotoActivity::class.java).apply {
                        putExtra(OR, SCREEN_ORIENTATION_LANDSCAPE)
                        putExtra(TIPS, "请将身份证放置到虚线框内")
                        data = FileProvider.getUriForFile(this@HumanVerifyActivity, "info.breezes.os.lu.yi41huigou.provider", File(cacheDir, String.format("%s.jpg", UUID.randomUUID())))
                    }, 600)
        }
        // The face photo is allowed only after the front card is recognised, because
        // compareByIdCard reads idCardFront; it is a portrait capture with the FACE extra set to
        // 1, under code 700.
        imageView4.setOnClickListener {
            if (idCard == null) {
                Snackbar.make(root, "请选择身份证照片", Snackbar.LENGTH_SHORT).show()
            } else {
                startActivityForResult(
                        Intent(this, TakePhotoActivity::class.java).apply {
                            putExtra(OR, SCREEN_ORIENTATION_PORTRAIT)
                            putExtra(FACE, 1)
                            data = FileProvider.getUriForFile(this@HumanVerifyActivity, "info.breezes.os.lu.yi41huigou.provider", File(cacheDir, String.format("%s.jpg", UUID.randomUUID())))
                        }, 700)
            }
        }
        button5.setOnClickListener {
            this@HumanVerifyActivity.hideKeyboard()
            // Checks run in order: form fields, front card, face confidence, then back photo, and
            // only the first failure is shown.
            if (CompatEditText.validateTree(root)) {
                if (idCard == null) {
                    Snackbar.make(root, "请选择身份证照片", Snackbar.LENGTH_SHORT).show()
                } else if (confidence == 0f) {
                    Snackbar.make(root, "请完成人脸识别", Snackbar.LENGTH_SHORT).show()
                } else if (idcardBack == null) {
                    Snackbar.make(root, "请选择身份证照片", Snackbar.LENGTH_SHORT).show()
                } else {
                    // Disabled so that only one request can be in flight; it is re-enabled only on
                    // failure, because success finishes the activity.
                    button5.isEnabled = false
                    val dialog = ProgressDialog.show(this@HumanVerifyActivity, null, "正在提交,请稍等.....", true, false)
                    async {
                        val resp = try {
                            // A null sid or uid, or a Uri that is still null, throws inside the
                            // try and so counts as a failed request. Each photo is sent as base64
                            // file content.
                            ServiceMgr.luService.humanVerify(this@HumanVerifyActivity.sid!!,
                                    this@HumanVerifyActivity.uid!!,
                                    idCard!!.idCardNum, humanUri!!.toFileBase64(this@HumanVerifyActivity), idCardFront!!.toFileBase64(this@HumanVerifyActivity), idcardBack!!.toFileBase64(this@HumanVerifyActivity), confidence, idCard!!.name, idCard!!.idCardNum, idCard!!.address, idCard!!.birthday, idCard!!.race).execute()
                        } catch (e: Exception) {
                            // No stored session, a picture that can't be read, or a failed request
                            e.printStackTrace()
                            null
                        }
                        runOnUiThread {
                            dialog.dismiss()
                            // Success needs both an HTTP success and a body status of 1. Anything
                            // else, including a null response, shows the server's errorMsg or a
                            // generic retry message.
                            if (resp != null && resp.isSuccessful && resp.body()?.status == 1) {
                                AlertDialog.Builder(this@HumanVerifyActivity)
                                        .setTitle(null)
                                        .setMessage("提交成功")
                                        .setPositiveButton("确认") { _, _ ->
                                            val intent = Intent(ACTION_HUMAN_VERIFY)
                                            // CODE 0 marks success; onBackPressed sends -1 for a
                                            // cancel.
                                            intent.putExtra(CODE, 0)
                                            intent.putExtra(REQ_ID, reqId)
                                            intent.putExtra(MSG, "提交成功")
                                            sendLocalBroadcast(intent)
                                            finish()
                                        }
                                        .show()
                            } else {
                                Snackbar.make(root, resp?.body()?.errorMsg ?: "提交失败，请稍候重试", Snackbar.LENGTH_SHORT).show()
                                button5.isEnabled = true
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * If the camera permission is granted, opens the system camera writing to a fresh cacheDir
     * file held in photoUri; if it is refused, a snackbar explains that the camera is needed for
     * the check.
     */
    override fun onPermissionsGranted(reqCode: Int, granted: Boolean, results: Array<Int>, names: Array<String>) {
        if (granted) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            photoUri = FileProvider.getUriForFile(this, "info.breezes.os.lu.yi41huigou.provider", File(cacheDir, String.format("%s.jpg", UUID.randomUUID())))
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            intent.putExtra(MediaStore.EXTRA_SHOW_ACTION_ICONS, false)
            // request 909 keeps its own code, every other request uses the generic photo code
            startActivityForResult(intent, if (reqCode != 909) BaseActivity.REQ_TAKE_PHOTO else 909)
        } else {
            Snackbar.make(root, "需要打开摄像头才能完成实人认证.", Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Only RESULT_OK results with codes 500, 600 or 700 are handled here; cancelled captures and
     * other codes go to BaseActivity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 500) {
                val dialog = ProgressDialog.show(this@HumanVerifyActivity, null, "正在验证", true, false)
                async {
                    // Reads the whole captured image into memory and sends it for OCR. The
                    // callback posts its UI work with runOnUiThread before it touches the dialog
                    // or views.
                    Pelmelix.fppIdCardOcr(data!!.data.readAll(this@HumanVerifyActivity), "YOUR_FPP_API_KEY", "YOUR_FPP_API_SECRET", object : IdCardOcrCallback {
                        override fun icoCallback(rel: ICORel?, rc: Long, exception: Exception?) {
                            println("fpp id ocr:$rel,$rc,$exception")
                            runOnUiThread {
                                dialog.dismiss()
                                // For example, two detected cards, a non-identity card, or side
                                // "back" all reject the photo and leave the previously accepted
                                // front and idCard as they were.
                                if (rel != null && rel.cardCount == 1L && rel.getCard(0).isIdCard && rel.getCard(0).side == "front") {
                                    idCardFront = data.data
                                    imageView3.setImageURI(data.data)
                                    idCard = rel.getCard(0)
                                } else {
                                    Snackbar.make(root, "验证失败，请重新选择", Snackbar.LENGTH_SHORT).show()
                                }
                            }
                        }
                    })
                }
            } else if (requestCode == 600) {
                val dialog = ProgressDialog.show(this@HumanVerifyActivity, null, "正在验证", true, false)
                async {
                    Pelmelix.fppIdCardOcr(data!!.data.readAll(this@HumanVerifyActivity), "YOUR_FPP_API_KEY", "YOUR_FPP_API_SECRET", object : IdCardOcrCallback {
                        override fun icoCallback(rel: ICORel?, rc: Long, exception: Exception?) {
                            println("fpp id ocr:$rel,$rc,$exception")
                            runOnUiThread {
                                dialog.dismiss()
                                // Accepts only a single identity card showing side "back". Only
                                // the Uri is kept, because the submitted card details come from
                                // the front.
                                if (rel != null && rel.cardCount == 1L && rel.getCard(0).isIdCard && rel.getCard(0).side == "back") {
                                    idcardBack = data.data
                                    imageView18.setImageURI(data.data)
                                } else {
                                    Snackbar.make(root, "验证失败，请重新选择", Snackbar.LENGTH_SHORT).show()
                                }
                            }
                        }
                    })
                }
            } else if (requestCode == 700) {
                // The returned face photo's Uri is compared against the stored front-card image.
                compareByIdCard(data!!.data)
            } else {
                super.onActivityResult(requestCode, resultCode, data)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Stores humanUri before the comparison, so submit always sends the last face photo taken. It
     * then sends the front-card bytes and the face bytes for comparison, and keeps the score only
     * when it is positive.
     */
    private fun compareByIdCard(resultUri: Uri) {
        humanUri = resultUri
        var pd: ProgressDialog? = null
        runOnUiThread {
            pd = ProgressDialog.show(this@HumanVerifyActivity, null, "正在身份核验", true, false)
        }
        async {
            Pelmelix.fppFaceCompare(idCardFront!!.readAll(this@HumanVerifyActivity),
                    humanUri!!.readAll(this@HumanVerifyActivity),
                    "YOUR_FPP_API_KEY", "YOUR_FPP_API_SECRET", object : FaceCompareCallback {
                override fun fcCallback(rel: FPRel?, code: Long, err: Exception?) {
                    println(code)
                    println(err)
                    if (rel != null) {
                        println(rel.toString())
                    }
                    runOnUiThread {
                        pd?.dismiss()
                        // A nonzero code is a failure, and the snackbar adds the exception
                        // message, or "null" when there is none.
                        if (code != 0L) {
                            Snackbar.make(root, "验证失败，请重新验证(${err?.message})", Snackbar.LENGTH_SHORT).show()
                        } else {
                            // With code 0 the result is treated as present. A score of 0, for
                            // example, shows a failure with the value 0.0 and leaves the earlier
                            // confidence and face image unchanged.
                            if (rel!!.confidence > 0) {
                                confidence = rel.confidence
                                imageView4.setImageURI(resultUri)
                            } else {
                                Snackbar.make(root, "验证失败，请重新验证(${rel.confidence})", Snackbar.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Broadcasts CODE -1 with a cancel message and reqId before closing, so the requester learns
     * that the user abandoned the check.
     */
    override fun onBackPressed() {
        val intent = Intent(ACTION_HUMAN_VERIFY)
        intent.putExtra(CODE, -1)
        intent.putExtra(MSG, "取消验证")
        intent.putExtra(REQ_ID, reqId)
        sendLocalBroadcast(intent)
        super.onBackPressed()
    }
}
