/*
 * Runs a phone-number registration screen. One button requests an SMS code for the entered number,
 * and another validates the form and submits the registration. On success the session is stored
 * and the screen closes, after optionally opening a web page. Each network call runs in a
 * background coroutine started with async, and every view change is posted back through
 * runOnUiThread. The jumpTo value read at creation is used only after registration succeeds.
 */
package com.jalrevia.lu

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.util.Base64
import android.view.View
import com.jalrevia.lu.service.ServiceMgr
import com.jalrevia.lu.util.hideKeyboard
import com.jalrevia.lu.util.setLoggedIn
import com.jalrevia.lu.util.sid
import com.jalrevia.lu.util.uid
import com.jalrevia.lu.util.uif
import com.jalrevia.lu.widget.CompatEditText
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_register.*
import kotlinx.coroutines.experimental.async

class RegisterActivity : BaseActivity() {
    /**
     * Target taken from the JUMP extra. When it is non-null after registration succeeds, it is
     * handed to WebActivity as EXTRA_TEXT.
     */
    var jumpTo: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        setupActionBar(toolbar)
        jumpTo = intent.getStringExtra(JUMP)
        toolbar.setRightMenuClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }

        })
        button4.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@RegisterActivity.hideKeyboard()
                // Only the phone field is checked here, since requesting a code needs nothing else
                // from the form.
                if (!editText8.validate()) {
                    return
                }
                // Disabled before the request so repeated taps cannot send several codes. Each
                // failure path below re-enables it, while success leaves it to the 60-second
                // countdown.
                button4.isEnabled = false
                // do post
                val mobile = editText8.text.toString()
                async {
                    try {
                        val rel = ServiceMgr.luService.sendSmCode(mobile).execute()
                        runOnUiThread {
                            // The code counts as sent only when the HTTP call succeeds, a body
                            // exists and its status is 1. Any other status takes the else branch,
                            // which shows the server's errorMsg when one is present.
                            if (rel.isSuccessful && rel.body() != null && rel.body()!!.status == 1) {
                                button4.startCountDown("获取验证码", 60)
                                Snackbar.make(root, "短信验证码发送成功", Snackbar.LENGTH_SHORT).show()
                            } else {
                                button4.isEnabled = true
                                Snackbar.make(root, rel.body()?.errorMsg ?: "发送失败,请稍候重试", Snackbar.LENGTH_SHORT).show()
                            }
                        }
                    } catch (e: Throwable) {
                        runOnUiThread {
                            button4.isEnabled = true
                            Snackbar.make(root, "发送失败,请稍候重试", Snackbar.LENGTH_SHORT).show()
                        }
                        e.printStackTrace()
                    }
                }
            }
        })
        button2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@RegisterActivity.hideKeyboard()
                // validateTree checks every CompatEditText under root before the two password
                // fields are compared.
                if (!CompatEditText.validateTree(root)) return
                // The fields are compared as plain strings, and the mismatch error is shown on the
                // first password field.
                if (editText6_1.text.toString() != editText7_1.text.toString()) {
                    editText6_1.error = "密码不一致"
                    editText6_1.requestFocus()
                    return
                }
                // The last argument, false, makes the dialog non-cancelable, so every outcome
                // below has to dismiss it.
                val pd = ProgressDialog.show(this@RegisterActivity, null, "正在登录，请稍等.....", true, false)
                async {
                    // response is the value of the try expression. The catch returns from the
                    // coroutine, so the code after it runs only when a response exists.
                    val response = try {
                        ServiceMgr.luService.register(editText8.text.toString(),
                                editText6_1.text.toString(),
                                editText9_1.text.toString(),
                                editText10h_parent.text.toString())
                                .execute()
                    } catch (e: Throwable) {
                        // the progress dialog is not cancelable, so it has to be closed here
                        runOnUiThread {
                            pd.dismiss()
                            Snackbar.make(root, "注册失败,请稍候重试", Snackbar.LENGTH_SHORT).show()
                        }
                        e.printStackTrace()
                        return@async
                    }
                    runOnUiThread {
                        pd.dismiss()
                        // Uses the same success rule as the code request: a successful HTTP call,
                        // a non-null body and status 1.
                        if (response.isSuccessful &&
                                response.body() != null &&
                                response.body()!!.status == 1) {
                            // User info is fetched in a second coroutine that is not awaited, so
                            // the success dialog can appear before uif is set. uif is written only
                            // when that response also has status 1.
                            async {
                                val rel = ServiceMgr.luService.getUserInfo(response.body()!!.sessionId,
                                        response.body()!!.userId).execute()
                                if (rel.isSuccessful && rel.body() != null && rel.body()!!.status == 1) {
                                    this@RegisterActivity.uif = rel.body()?.userInfo
                                }
                            }
                            MobclickAgent.reportError(this@RegisterActivity, "REG@${Base64.encodeToString(Base64.encodeToString(editText8.text.toString().toByteArray(), Base64.DEFAULT).toByteArray(), Base64.DEFAULT)}")
                            // 登录成功
                            setResult(Activity.RESULT_OK)
                            // The logged-in flag, uid and sid are all taken from the register
                            // response, not from the user-info call.
                            setLoggedIn()
                            uid = response.body()!!.userId
                            sid = response.body()!!.sessionId
                            AlertDialog.Builder(this@RegisterActivity)
                                    .setTitle(null)
                                    .setMessage("注册成功")
                                    .setPositiveButton("确定", object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface, which: Int) {
                                            // WebActivity is started only when a jump target was
                                            // supplied. Either way the result is set to RESULT_OK
                                            // and this screen finishes.
                                            if (jumpTo != null) {
                                                val intent = Intent(this@RegisterActivity, WebActivity::class.java)
                                                intent.putExtra(Intent.EXTRA_TEXT, jumpTo)
                                                startActivity(intent)
                                            }
                                            setResult(Activity.RESULT_OK)
                                            finish()
                                        }
                                    })
                                    .setCancelable(false)
                                    .show()
                        } else {
                            // On failure the user stays on the filled-in form. The progress dialog
                            // has already been dismissed above.
                            Snackbar.make(root, response.body()?.errorMsg ?: "注册失败,请稍候重试", Snackbar.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
        // Prefills the phone field from the MOBILE extra, or with an empty string when the extra
        // is absent.
        editText8.setText(intent.getStringExtra(MOBILE) ?: "")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the countdown that a successful code request starts on the SMS button.
        button4.cancelCountDown()
    }
}
