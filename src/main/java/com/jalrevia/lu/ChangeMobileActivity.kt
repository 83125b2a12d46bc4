/*
 * Lets the user change the account's mobile number in two steps: first an SMS code is requested
 * for the number in editText8, then that number and the code in editText9_1 are submitted with the
 * stored sid and uid. Each step validates its input, disables its button, shows a non-cancelable
 * progress dialog and runs the service call in an async coroutine. It then hops back with
 * runOnUiThread to show the result. A call counts as successful only when the HTTP response
 * succeeded, the body is non-null and its status is 1.
 */
package com.jalrevia.lu

import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.Snackbar
import com.jalrevia.lu.service.ServiceMgr
import com.jalrevia.lu.util.sid
import com.jalrevia.lu.util.uid
import com.jalrevia.lu.util.hideKeyboard
import com.jalrevia.lu.util.safeExecute
import com.jalrevia.lu.widget.CompatEditText
import com.jalrevia.lu.widget.CountDownButton
import com.jalrevia.lu.widget.MyTitleBar
import com.jalrevia.lu.widget.TrackButton
import kotlinx.coroutines.experimental.async

class ChangeMobileActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_mobile)
        val toolbar = findViewById<MyTitleBar>(R.id.toolbar)
        setupActionBar(toolbar)

        //发送短信验证码
        findViewById<CountDownButton>(R.id.button4).setOnClickListener {
            if (findViewById<CompatEditText>(R.id.editText8).validate()) {
                hideKeyboard()
                // The button is disabled so repeated taps cannot request more codes. On failure it
                // is re-enabled at once, and on success it is handed to startCountDown instead.
                it.isEnabled = false
                val dialog = ProgressDialog.show(this@ChangeMobileActivity, null, "正在发送验证码.....", true, false)
                async {
                    val response = ServiceMgr.luService.sendSmCode(findViewById<CompatEditText>(R.id.editText8).text.toString()).safeExecute()
                    runOnUiThread {
                        dialog.dismiss()
                        val rel = response.body()
                        // A status other than 1, a failed HTTP code or an empty body all take the
                        // else branch.
                        if (response.isSuccessful && rel != null && rel.status == 1) {
                            val button: CountDownButton = findViewById(R.id.button4)
                            button.startCountDown("获取验证码", 60)
                            Snackbar.make(
                                findViewById<ConstraintLayout>(R.id.root),
                                "验证码发送成功",
                                Snackbar.LENGTH_SHORT
                            ).show()
                        } else {
                            val button: CountDownButton = findViewById(R.id.button4)
                            button.isEnabled = true
                            // The server's errorMsg is shown when present, and a null body or null
                            // message falls back to the fixed text.
                            val msg = response.body()?.errorMsg ?: "发送失败，请稍候重试"
                            Snackbar.make(
                                findViewById<ConstraintLayout>(R.id.root),
                                msg,
                                Snackbar.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        }
        //确定修改
        findViewById<TrackButton>(R.id.button5).setOnClickListener {
            // Nothing is submitted unless validateTree accepts the fields under the root layout.
            if (CompatEditText.validateTree(findViewById<ConstraintLayout>(R.id.root))) {
                hideKeyboard()
                it.isEnabled = false
                val dialog = ProgressDialog.show(this@ChangeMobileActivity, null, "请稍等.....", true, false)
                async {
                    // A missing sid or uid is sent empty, and the server's refusal is shown.
                    val response = ServiceMgr.luService.modifyMobile(
                        this@ChangeMobileActivity.sid ?: "",
                        this@ChangeMobileActivity.uid ?: "",
                        findViewById<CompatEditText>(R.id.editText8).text.toString(),
                        findViewById<CompatEditText>(R.id.editText9_1).text.toString()
                    ).safeExecute()
                    runOnUiThread {
                        // Unlike the send button, this one is re-enabled on success and failure
                        // alike, so the user can retry after an error.
                        findViewById<TrackButton>(R.id.button5).isEnabled = true
                        dialog.dismiss()
                        val rel = response.body()
                        if (response.isSuccessful && rel != null && rel.status == 1) {
                            runOnUiThread {
                                // On success the activity finishes only once the user confirms
                                // this dialog.
                                AlertDialog.Builder(this@ChangeMobileActivity)
                                    .setTitle(null)
                                    .setMessage("修改成功")
                                    .setPositiveButton("确认") { _, _ ->
                                        finish()
                                    }.show()
                            }
                        } else {
                            val msg = response.body()?.errorMsg ?: "修改失败，请稍候重试"
                            Snackbar.make(
                                findViewById<ConstraintLayout>(R.id.root),
                                msg,
                                Snackbar.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Stops any countdown started after a successful code request.
        findViewById<CountDownButton>(R.id.button4).cancelCountDown()
    }
}
