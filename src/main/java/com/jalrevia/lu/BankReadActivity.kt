/*
 * Collects a bank name and card number, rejects either when blank, and submits both through
 * ServiceMgr.luService.saveBankCard on a background coroutine behind a progress dialog. A
 * successful response with body status 1 returns RESULT_OK to the calling activity and closes the
 * screen. Any other outcome shows a snackbar and leaves the form open for a retry.
 */
package com.jalrevia.lu

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.Snackbar
import android.support.v7.widget.AppCompatEditText
import android.widget.Button
import android.widget.EditText
import com.jalrevia.lu.service.ServiceMgr
import com.jalrevia.lu.util.uif
import com.jalrevia.lu.util.toJson
import com.jalrevia.lu.util.safeExecute
import com.jalrevia.lu.widget.MyTitleBar
import kotlinx.coroutines.experimental.async

class BankReadActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_read)
        setupActionBar(findViewById<MyTitleBar>(R.id.toolbar))
        initView()
    }

    private fun initView() {
        // Pre-fills this field from uif's name; the ?. call reads name only when uif is non-null.
        findViewById<AppCompatEditText>(R.id.editText5).setText(uif?.name)
        findViewById<Button>(R.id.button18).setOnClickListener {
            val cardName = findViewById<EditText>(R.id.editText12).text.toString().trim()
            val card = findViewById<EditText>(R.id.editText13).text.toString().trim()
            // Branches are checked in order, so when both fields are blank only the bank-name
            // message shows and focus moves to editText12.
            when {
                cardName.isBlank() -> {
                    Snackbar.make(findViewById<ConstraintLayout>(R.id.root), "归属银行不能为空", Snackbar.LENGTH_LONG).show()
                    findViewById<EditText>(R.id.editText12).requestFocus()
                }
                card.isBlank() -> {
                    Snackbar.make(findViewById<ConstraintLayout>(R.id.root), "卡号不能为空", Snackbar.LENGTH_LONG).show()
                    findViewById<EditText>(R.id.editText13).requestFocus()
                }
                else -> {
                    reqSaveBankCard(cardName, card)
                }
            }
        }
    }

    private fun reqSaveBankCard(cardName: String, card: String) {
        // The dialog is indeterminate and not cancelable, so the user cannot dismiss it; only the
        // main-thread callback below closes it.
        val dlg = ProgressDialog.show(this, null, "请稍后.....", true, false)
        async {
            // The service takes the card number first and the bank name second, the reverse of
            // this method's parameters.
            val response = ServiceMgr.luService.saveBankCard(card, cardName).safeExecute()
            // LOG
            println(response.isSuccessful)
            println(response.code())
            println(response.message())
            println(response.raw().toString())
            println(response.body()?.toJson())

            // Dismissing the dialog, setting the result and showing the snackbar touch views, so
            // they run back on the main thread.
            runOnUiThread {
                dlg.dismiss()
                if (response.isSuccessful && response.body()?.status == 1) {

                    val data = Intent()

                    data.putExtra(CODE, 0)

                    setResult(Activity.RESULT_OK, data)

                    finish()
                } else {
                    Snackbar.make(findViewById<ConstraintLayout>(R.id.root), "提交失败，请重试！", Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * The result is set before super so the caller receives RESULT_CANCELED when the user backs
     * out.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

}
