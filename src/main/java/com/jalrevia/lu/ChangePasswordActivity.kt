/*
 * Checks the password form, then sends the old and new password on a background coroutine behind a
 * progress dialog that cannot be cancelled. The result is handled back on the UI thread. sid and
 * uid are left to changePassword's defaults, so they come from the stored session at call time.
 */
package com.jalrevia.lu

import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.Bundle
import android.support.design.widget.Snackbar
import com.jalrevia.lu.service.ServiceMgr
import com.jalrevia.lu.util.hideKeyboard
import com.jalrevia.lu.widget.CompatEditText
import kotlinx.android.synthetic.main.activity_change_password.*
import kotlinx.coroutines.experimental.async

/**
 * Changes the password: the old one, then the new one twice; the server's answer is shown.
 */
class ChangePasswordActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        setupActionBar(toolbar)
        button19.setOnClickListener {
            hideKeyboard()
            // validateTree stops at the first field that fails, and that field shows its own
            // error, so nothing is sent until every CompatEditText under root matches.
            if (!CompatEditText.validateTree(root)) return@setOnClickListener
            // editText25 is the new password and editText26 its repeat. Only editText25 is sent,
            // so the error goes on it.
            if (editText25.text.toString() != editText26.text.toString()) {
                editText25.error = "密码不一致"
                editText25.requestFocus()
                return@setOnClickListener
            }
            val dialog = ProgressDialog.show(this, null, "请稍等.....", true, false)
            async {
                val response = try {
                    ServiceMgr.luService.changePassword(editText24.text.toString(), editText25.text.toString()).execute()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                runOnUiThread {
                    dialog.dismiss()
                    // Success needs all three: a response, an HTTP 2xx and body status 1. For
                    // example, HTTP 200 with status 0 still shows the snackbar.
                    if (response != null && response.isSuccessful && response.body()?.status == 1) {
                        AlertDialog.Builder(this@ChangePasswordActivity)
                                .setMessage("修改成功")
                                .setPositiveButton("确定") { _, _ -> finish() }
                                .show()
                    } else {
                        // A non-2xx reply has a null body, so, like an exception, it falls back to
                        // the fixed message.
                        Snackbar.make(root, response?.body()?.errorMsg ?: "修改失败，请稍后重试", Snackbar.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
}
