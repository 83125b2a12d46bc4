/*
 * Loads the user's profile fields from the service, lets the user edit them, and saves them back.
 * On start, reqSyncUserInfo fetches the user record under a blocking progress dialog, caches it in
 * LuApp.appContext.uif, and then initView copies it into the text fields. A save runs only when
 * all nine required fields are non-empty and CompatEditText.validateTree accepts the form. The
 * edit request runs in a coroutine, and its outcome is handled back on the UI thread. A confirmed
 * save returns RESULT_OK to the caller.
 */
package com.jalrevia.lu

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import com.jalrevia.lu.service.ServiceMgr
import com.jalrevia.lu.util.sid
import com.jalrevia.lu.util.uid
import com.jalrevia.lu.util.uif
import com.jalrevia.lu.util.hideKeyboard
import com.jalrevia.lu.util.toJson
import com.jalrevia.lu.util.safeExecute
import com.jalrevia.lu.widget.CompatEditText
import kotlinx.android.synthetic.main.activity_edit_base_info.*
import kotlinx.coroutines.experimental.async

class EditBaseInfoActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_base_info)
        setupActionBar(toolbar)
        reqSyncUserInfo(true)
        button8.setOnClickListener { _ ->
            hideKeyboard()
            // A field counts as missing when its text is null or has length zero, so
            // whitespace-only input passes this check.
            if (listOf(editText1.text,
                            editText2.text,
                            editText100.text,
                            editText101.text,
                            editText106.text,
                            editText102.text,
                            editText103.text,
                            editText104.text,
                            editText105.text).any { it.isNullOrEmpty() })
                Snackbar.make(root, "请填写完整", Snackbar.LENGTH_LONG).show()
            else if (CompatEditText.validateTree(root)) {
                // The dialog is indeterminate and not cancelable, so the form stays blocked until
                // the response callback dismisses it.
                val dialog = ProgressDialog.show(this, null, "", true, false)
                async {
                    // the first three request parameters keep their defaults
                    val res = ServiceMgr.luService.baseInfoEdit(
                            address = editText1.text.toString(),
                            mail = editText2.text.toString(),
                            lxr = editText100.text.toString(),
                            lxr_tel = editText101.text.toString(),
                            zmf = editText106.text.toString(),
                            dwmc = editText102.text.toString(),
                            dwdh = editText103.text.toString(),
                            rzbm = editText104.text.toString(),
                            gznx = editText105.text.toString()).safeExecute()
                    // The request ran off the main thread, so dismissing the dialog and touching
                    // views must be posted back to the UI thread. The cache is refreshed whatever
                    // the result, without rewriting the fields.
                    runOnUiThread {
                        dialog.dismiss()
                        //重新更新用户数据
                        reqSyncUserInfo(false)
                        //alert result
                        if (res.isSuccessful && res.body()?.status == 1) {
                            // A save counts as successful only on an HTTP success with status 1 in
                            // the body. Any other case shows the body's errorMsg or a fixed
                            // fallback text.
                            AlertDialog.Builder(this@EditBaseInfoActivity)
                                    .setTitle(null)
                                    .setMessage("保存成功")
                                    .setPositiveButton("确定") { dialog, which ->
                                        val intent = Intent()
                                        // The caller receives RESULT_OK with CODE set to 0 before
                                        // the activity closes.
                                        intent.putExtra(CODE, 0)
                                        setResult(Activity.RESULT_OK, intent)
                                        this@EditBaseInfoActivity.finish()
                                    }
                                    .show()

                        } else
                            Snackbar.make(root, res.body()?.errorMsg
                                    ?: "修改失败，请稍后重试.", Snackbar.LENGTH_SHORT).show()
                    }

                }
            }
        }
    }

    internal fun initView() {
        // If uif is null, each field receives null text and ends up empty.
        val uif = this.uif
        editText?.setText(uif?.homeaddress)
        editText1?.setText(uif?.address)
        editText2?.setText(uif?.mail)
        editText100?.setText(uif?.lxr)
        editText101?.setText(uif?.lxr_tel)
        editText102?.setText(uif?.dwmc)
        editText103?.setText(uif?.dwdh)
        editText104?.setText(uif?.rzbm)
        editText105?.setText(uif?.gznx)
        editText106?.setText(uif?.zmf)
        editText107?.setText(uif?.sed)

    }

    internal fun reqSyncUserInfo(dialog: Boolean) {
        // When dialog is false, the refresh runs silently and never repopulates the fields.
        val dig = if (dialog) ProgressDialog.show(this, null, "正在加载中.....", true, false) else null
        async {
            // A missing session or user id is sent as an empty string rather than skipping the
            // request.
            val response = ServiceMgr.luService.getUserInfo(LuApp.appContext.sid ?: "",
                    LuApp.appContext.uid ?: "").safeExecute()
            println(response.isSuccessful)
            println(response.code())
            println(response.message())
            println(response.raw().toString())
            println(response.body()?.toJson())

            runOnUiThread {
                dig?.dismiss()
                // The cache is replaced only when the request succeeds, status is 1 and userInfo
                // is present. Otherwise the previous uif stays.
                if (response.isSuccessful && response.body()?.status == 1) {
                    response.body()?.userInfo?.let {
                        LuApp.appContext.uif = it
                        // Fields are rewritten only on the initial load, so a refresh after saving
                        // leaves the user's input in place.
                        if (dialog) initView()
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        setResult(Activity.RESULT_CANCELED)
    }
}
