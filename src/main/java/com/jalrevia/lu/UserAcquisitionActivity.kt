/*
 * Collects a user's personal details from text fields, two spinners and two groups of radio
 * buttons, and submits them through ServiceMgr.luService.newBaseInfoEdit. initView wires each
 * radio group so that a click checks only the clicked button and stores its trimmed label in
 * hyzkValue or srzkValue. The commit button runs checkEmptyValues, and only when that passes does
 * it call reqNewBaseInfoEdit. The request runs in an async block behind a progress dialog, and the
 * outcome is handled back on the UI thread. On success the activity finishes with RESULT_OK and
 * CODE set to 0; otherwise a toast is shown, and Back returns RESULT_CANCELED.
 */
package com.jalrevia.lu

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.widget.RadioButton
import android.widget.Toast
import com.jalrevia.lu.service.ServiceMgr
import com.jalrevia.lu.util.toJson
import com.jalrevia.lu.util.safeExecute
import kotlinx.android.synthetic.main.activity_user_acquisition.*
import kotlinx.coroutines.experimental.async

class UserAcquisitionActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_acquisition)
        setupActionBar(toolbar)

        initView()
    }

    /**
     * Each holds the trimmed label of the chosen button in its group. It is null until a button in
     * that group is clicked, and checkEmptyValues rejects null or empty values.
     */
    var hyzkValue : String? = null
    var srzkValue : String? = null

    private fun initView() {
        // Exclusivity within each group is enforced by hand: every listener below walks its
        // group's list and unchecks all but the clicked button.
        val hyzkList = mutableListOf<RadioButton>()
        val srzkList = mutableListOf<RadioButton>()
        hyzkList.add(radiobutton1)
        hyzkList.add(radiobutton2)
        hyzkList.add(radiobutton3)

        srzkList.add(radioButton10)
        srzkList.add(radioButton21)
        srzkList.add(radioButton31)
        srzkList.add(radioButton41)

        radiobutton1.setOnClickListener { v ->
            hyzkList.forEach {
                // The identity comparison keeps only the clicked view checked. For example,
                // clicking radiobutton2 unchecks radiobutton1 and radiobutton3.
                it.isChecked = it === v
            }
            hyzkValue = (v as? RadioButton)?.text?.toString()?.trim()
        }
        radiobutton2.setOnClickListener { v ->
            hyzkList.forEach {
                it.isChecked = it === v
            }
            hyzkValue = (v as? RadioButton)?.text?.toString()?.trim()
        }

        radiobutton3.setOnClickListener { v ->
            hyzkList.forEach {
                it.isChecked = it === v
            }
            hyzkValue = (v as? RadioButton)?.text?.toString()?.trim()
        }

        radioButton10.setOnClickListener { v ->
            srzkList.forEach {
                it.isChecked = it === v
            }
            srzkValue = (v as? RadioButton)?.text?.toString()?.trim()
        }

        radioButton21.setOnClickListener { v ->
            srzkList.forEach {
                it.isChecked = it === v
            }
            srzkValue = (v as? RadioButton)?.text?.toString()?.trim()
        }

        radioButton31.setOnClickListener { v ->
            srzkList.forEach {
                it.isChecked = it === v
            }
            srzkValue = (v as? RadioButton)?.text?.toString()?.trim()
        }

        radioButton41.setOnClickListener { v ->
            srzkList.forEach {
                it.isChecked = it === v
            }
            srzkValue = (v as? RadioButton)?.text?.toString()?.trim()
        }

        bt_commit.setOnClickListener {
            // The request is sent only after every check passes, which guarantees the non-null
            // reads of hyzkValue and srzkValue inside reqNewBaseInfoEdit.
            if (checkEmptyValues()) reqNewBaseInfoEdit()
        }
    }

    private fun reqNewBaseInfoEdit() {
        // The dialog is indeterminate and not cancelable, so it stays up until the UI-thread block
        // below dismisses it.
        val dialog =
            ProgressDialog.show(this@UserAcquisitionActivity, null, "请稍候.....", true, false)
        async {
            val name = editText14.text.toString().trim()
            val idCard = editText831.text.toString().trim()
            // This read requires a prior selection, as ensured by checkEmptyValues. Called without
            // that check and with nothing selected, the !! would throw here.
            val wzd = hyzkValue!!
            val ps = editText17.text.toString().trim()
            val bps = editText18.text.toString().trim()
            val ln = editText19.text.toString().trim()
            val sj = editText20.text.toString().trim()
            val sr = srzkValue!!
            val dz = editText16.text.toString().trim()
            val fs = editText21.text.toString().trim()
            // Spinner values are sent as the selected item's toString, untrimmed, and are not part
            // of the emptiness check.
            val wx = spacer1.selectedItem.toString()
            val qq = editText22.text.toString().trim()
            val dh = spacer2.selectedItem.toString()
            val yh = editText23.text.toString().trim()

            // the first three parameters keep their defaults
            val response = ServiceMgr.luService.newBaseInfoEdit(
                name = name, idCard = idCard, wzd = wzd, ps = ps, bps = bps,
                ln = ln, sj = sj, sr = sr, dz = dz, fs = fs, wx = wx, qq = qq, dh = dh, yh = yh
            ).safeExecute()

            // The HTTP status, code, reason phrase, raw response and body as JSON are all printed
            // to standard output.
            println(response.isSuccessful)
            println(response.code())
            println(response.message())
            println(response.raw().toString())
            val rel = response.body()
            println(rel?.toJson())

            // Dismissing the dialog, showing toasts and finishing must run on the main thread, so
            // result handling is posted back here.
            runOnUiThread {
                dialog.dismiss()
                var flag = false
                if (response.isSuccessful) {
                    // Success needs both an HTTP success and a body status of 1. A null body makes
                    // the comparison false and counts as failure.
                    flag = rel?.status == 1
                    if (flag) {
                        setResult(Activity.RESULT_OK, Intent().also { it.putExtra(CODE, 0) })
                        finish()
                    }
                }
                // A failed HTTP call's reason phrase is preferred over the generic failure text
                // when it is non-empty.
                if (!flag && !response.isSuccessful && response.message()?.isNotEmpty() == true) {
                    flag = true
                    Toast.makeText(this@UserAcquisitionActivity, response.message(), Toast.LENGTH_SHORT)
                        .show()
                }
                // This fallback is reached when HTTP succeeded but status was not 1, or when HTTP
                // failed with a null or empty reason phrase.
                if (!flag) {
                    Toast.makeText(this@UserAcquisitionActivity, "提交失败", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    /**
     * Checks run in order: the ten text fields, then hyzkValue, then srzkValue. It stops at the
     * first failure, shows one toast for it and returns false; it returns true only when all pass.
     */
    fun checkEmptyValues(): Boolean {
        val checkList = listOf(
            editText14, editText831, editText17, editText18,
            editText19, editText20,
            editText16, editText21, editText22, editText23
        )

        if (checkList.any { it.text.toString().trim().isEmpty() }) {
            Toast.makeText(this@UserAcquisitionActivity, "信息录入不完整", Toast.LENGTH_SHORT).show()
            return false
        }

        if (hyzkValue.isNullOrEmpty()) {
            Toast.makeText(this@UserAcquisitionActivity, "请选择婚姻状况", Toast.LENGTH_SHORT).show()
            return false
        }

        if (srzkValue.isNullOrEmpty()) {
            Toast.makeText(this@UserAcquisitionActivity, "请选工资区间", Toast.LENGTH_SHORT).show()
            return false
        }

        return true
    }

    override fun onBackPressed() {
        // The result is set before super so the caller sees a cancel rather than whatever result
        // was set earlier.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }
}
