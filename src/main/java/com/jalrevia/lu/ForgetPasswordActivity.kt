/*
 * Lets a user reset a password with an SMS code. One button asks the service to send a code for
 * the value in editText8. Another button submits that value, the code from editText9_1 and the new
 * password. Both calls run off the main thread in async blocks through safeExecute, then switch
 * back with runOnUiThread to read the response. A response counts as success only when the HTTP
 * call succeeded and the body's status is 1. Otherwise the body's errorMsg, or a fallback text
 * when it is null, is shown in a Snackbar.
 */
package com.jalrevia.lu

import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.Bundle
import android.support.design.widget.Snackbar
import com.jalrevia.lu.service.ServiceMgr
import com.jalrevia.lu.util.hideKeyboard
import com.jalrevia.lu.util.safeExecute
import com.jalrevia.lu.widget.CompatEditText
import com.jalrevia.lu.widget.CountDownButton
import com.jalrevia.lu.widget.MyTitleBar
import com.jalrevia.lu.widget.TrackButton
import kotlinx.android.synthetic.main.activity_forget_password.*
import kotlinx.coroutines.experimental.async

class ForgetPasswordActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_password)
        setupActionBar(toolbar as MyTitleBar)

        // Sends the request only after editText8 passes its own validate check. The button is
        // disabled before the call, so taps made while the request runs cannot send again.
        findViewById<CountDownButton>(R.id.button4).setOnClickListener { _ ->
            hideKeyboard()
            if (findViewById<CompatEditText>(R.id.editText8).validate()) {
                val v = findViewById<CountDownButton>(R.id.button4)
                v.isEnabled = false
                async {
                    try {
                        // safeExecute runs the call synchronously inside the async block. Any
                        // exception is caught below and only printed, so no UI update follows it.
                        val rel = ServiceMgr.luService.sendSmCode(editText8.text.toString()).safeExecute()
                        runOnUiThread {
                            if (rel.isSuccessful && rel.body()?.status == 1) {
                                (findViewById<CountDownButton>(R.id.button4)).startCountDown("获取验证码", 60)
                                Snackbar.make(root, "短信验证码发送成功", Snackbar.LENGTH_SHORT)
                                        .show()
                            } else {
                                // Re-enabled on failure so the user can request a code again.
                                findViewById<CountDownButton>(R.id.button4).isEnabled = true
                                Snackbar.make(root, rel.body()?.errorMsg ?: "发送失败,请稍候重试", Snackbar.LENGTH_SHORT)
                                        .show()
                            }
                        }
                    }catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        // First checks every CompatEditText under root, then requires both new-password fields to
        // match before calling the service.
        findViewById<TrackButton>(R.id.button5).setOnClickListener { _ ->
                if (CompatEditText.validateTree(root)) {
                    hideKeyboard()
                    if (editText10.text.toString() != editText11.text.toString()) {
                        Snackbar.make(root, "密码不一致", Snackbar.LENGTH_SHORT)
                            .show()
                    } else {
                        // An indeterminate, non-cancelable dialog covers the screen until the
                        // response arrives. It is dismissed first thing on the UI thread.
                        val p = ProgressDialog.show(this@ForgetPasswordActivity, null, "请稍等.....", true, false)
                        async {
                            val rel = ServiceMgr.luService.resetPassword(
                                    editText8.text.toString(),
                                    editText9_1.text.toString(),
                                    editText10.text.toString()
                            ).safeExecute()
                            runOnUiThread {
                                p.dismiss()
                                if (rel.isSuccessful && rel.body()?.status == 1) {
                                    // The screen closes only when the user taps the dialog's
                                    // positive button.
                                    AlertDialog.Builder(this@ForgetPasswordActivity)
                                        .setTitle(null)
                                        .setMessage("重置密码成功")
                                        .setPositiveButton("去登录") {_, _ ->
                                            finish()
                                        }.show()
                                } else {
                                    Snackbar.make(root, rel.body()?.errorMsg ?: "操作失败，请稍后重试", Snackbar.LENGTH_SHORT)
                                        .show()
                                }
                            }
                        }
                    }

            }
        }
    }

    /**
     * Stops any countdown started on the code button when the screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        (findViewById<CountDownButton>(R.id.button4)).cancelCountDown()
    }
}
