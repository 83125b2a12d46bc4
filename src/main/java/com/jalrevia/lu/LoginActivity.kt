/*
 * Collects a mobile number and password, validates the form, and sends a login request on a
 * background coroutine. On success it stores the returned session and user info and finishes with
 * RESULT_OK. An optional JUMP extra is passed along to registration and, after a successful login,
 * opened in WebActivity. Registration is started with request code 99, and a RESULT_OK from it
 * also ends this screen with RESULT_OK, so callers treat both paths as a successful login. Each
 * failure dismisses the progress dialog and shows the same alert: a non-success HTTP response, a
 * status other than 1, or an exception.
 */
package com.jalrevia.lu

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import com.jalrevia.lu.service.LoginRel
import com.jalrevia.lu.service.ServiceMgr
import com.jalrevia.lu.util.hideKeyboard
import com.jalrevia.lu.util.setLoggedIn
import com.jalrevia.lu.util.sid
import com.jalrevia.lu.util.uid
import com.jalrevia.lu.util.uif
import com.jalrevia.lu.widget.CompatEditText
import com.jalrevia.lu.widget.MyTitleBar
import com.jalrevia.lu.widget.TrackButton
import com.jalrevia.lu.widget.TrackTextView
import kotlinx.coroutines.experimental.async

class LoginActivity : BaseActivity() {
    /**
     * Target to open after login; when it is null the screen only finishes.
     */
    var jumpTo:String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setupActionBar(findViewById<MyTitleBar>(R.id.toolbar))
        jumpTo = intent.getStringExtra(JUMP)
        // Prefills the account field from the MOBILE extra, or with an empty string when the extra
        // is absent.
        findViewById<CompatEditText>(R.id.editText_1).setText(intent.getStringExtra(MOBILE) ?: "")
        findViewById<TrackTextView>(R.id.textView3).setOnClickListener {
            val intent = Intent(this, RegisterActivity::class.java)
            if(jumpTo != null) {
                intent.putExtra(JUMP, jumpTo)
            }
            // Request code 99 is the one checked in onActivityResult.
            startActivityForResult(intent, 99)
        }
        findViewById<TrackTextView>(R.id.textView4).setOnClickListener {
            startActivity(Intent(this, ForgetPasswordActivity::class.java))
        }
        findViewById<TrackButton>(R.id.button).setOnClickListener {
            val decorView = findViewById<ConstraintLayout>(R.id.root)
            // Login runs only when validateTree returns true for the form under the root layout.
            if(CompatEditText.validateTree(decorView)) {
                hideKeyboard()
                doLogin()
            }
        }
    }
    private fun doLogin() {
        // The dialog is indeterminate and not cancelable, so it stays up until one of the branches
        // below dismisses it.
        val dialog = ProgressDialog.show(this, null, "正在登录.....", true, false)
        // The block runs off the main thread, so the blocking execute() call is allowed here, and
        // all dialog and view work is posted back with runOnUiThread.
        async {
            try{
                // Performs a synchronous call with the text of both fields; network errors thrown
                // here go to the catch below.
                val response = ServiceMgr.luService.login(findViewById<CompatEditText>(R.id.editText_1).text.toString(), findViewById<CompatEditText>(R.id.editText3_1).text.toString()).execute()
                System.out.println(response.isSuccessful)
                System.out.println(response.code())
                System.out.println(response.message())
                System.out.println(response.raw().toString())
                runOnUiThread{
                    dialog.dismiss()
                    if(response.isSuccessful){
                        val loginRel:LoginRel? = response.body()
                        // A null body makes this comparison false and falls through to the failure
                        // alert, which is why loginRel is known non-null inside.
                        if(loginRel?.status == 1){
                            // Session id, user id and user info are saved first, and then the
                            // logged-in flag is set.
                            this@LoginActivity.sid = loginRel.sessionId
                            this@LoginActivity.uid = loginRel.userInfo?.userId
                            this@LoginActivity.uif = loginRel.userInfo
                            this@LoginActivity.setLoggedIn()
                            // The result is set before finish, so a caller such as MainActivity's
                            // request 90 receives RESULT_OK.
                            setResult(RESULT_OK)
                            if(jumpTo != null){
                                val intent = Intent(this@LoginActivity, WebActivity::class.java)
                                // The JUMP value reaches WebActivity as EXTRA_TEXT.
                                intent.putExtra(Intent.EXTRA_TEXT, jumpTo)
                                startActivity(intent)
                            }
                            finish()
                        }else AlertDialog.Builder(this@LoginActivity).setMessage("登录失败").setPositiveButton("确定", null).show()
                    }else AlertDialog.Builder(this@LoginActivity).setMessage("登录失败").setPositiveButton("确定", null).show()
                }
            }catch (e:Exception){
                e.printStackTrace()
                runOnUiThread {
                    dialog.dismiss()
                    AlertDialog.Builder(this@LoginActivity).setMessage("登录失败").setPositiveButton("确定", null).show()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful registration (request 99) closes this screen; other results go only to
        // super.
        if(resultCode == Activity.RESULT_OK) {
            if (requestCode == 99) {
                setResult(RESULT_OK)
                finish()
            }
        }
    }
}
