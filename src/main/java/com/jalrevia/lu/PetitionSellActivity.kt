/*
 * Shows the phone model and three texts passed in by the launching intent, and enables the confirm
 * button only while both switches are on. The activity itself listens to both switches, and every
 * change recomputes the button state. A click shows a blocking progress dialog and runs the
 * riskManagement request inside an async coroutine. It then returns to the UI thread to dismiss
 * the dialog and, on a usable answer, moves on to MainActivity or EmptyFKActivity and finishes.
 */
package com.jalrevia.lu

import android.app.ProgressDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import com.jalrevia.lu.service.ServiceMgr
import com.jalrevia.lu.util.tag_step
import com.jalrevia.lu.util.toJson
import com.jalrevia.lu.util.safeExecute
import com.jalrevia.lu.widget.MyTitleBar
import kotlinx.coroutines.experimental.async

/**
 * 风险申明
 */
class PetitionSellActivity : BaseActivity(), CompoundButton.OnCheckedChangeListener {

    /**
     * Runs for either switch, but it ignores the passed state and re-reads both switches, so
     * button17 is enabled only while switch1 and switch2 are both checked; a switch that is not
     * found counts as unchecked.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        findViewById<Button>(R.id.button17)?.let { btn ->
            btn.isEnabled = (findViewById<Switch>(R.id.switch1)?.isChecked ?: false) && (findViewById<Switch>(R.id.switch2)?.isChecked ?: false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_petition_sell)
        setupActionBar(findViewById<MyTitleBar>(R.id.toolbar))

        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.textView69)?.let { text ->
            text.text = "手机型号:${Build.MODEL}"
        }

        // getStringExtra returns null when the extra is absent, and these views then show no text.
        findViewById<TextView>(R.id.textView76)?.let { text ->
            text.text = intent.getStringExtra("mobile_buy_back_msg")
        }

        findViewById<TextView>(R.id.textView74)?.let { text ->
            text.text = intent.getStringExtra("mobile_rent_msg")
        }

        findViewById<TextView>(R.id.textView71)?.let { text ->
            text.text = intent.getStringExtra("price")
        }

        findViewById<Switch>(R.id.switch1)?.let { switch ->
            switch.setOnCheckedChangeListener(this)
        }
        findViewById<Switch>(R.id.switch2)?.let { switch ->
            switch.setOnCheckedChangeListener(this)
        }

        findViewById<Button>(R.id.button17)?.let { btn ->
            btn.setOnClickListener {
                // The last argument makes the dialog non-cancelable, so only the dismiss in the
                // runOnUiThread block below removes it.
                val dialog =
                    ProgressDialog.show(this@PetitionSellActivity, null, "请稍后.....", true, false)

                async {
                    // The request runs in the coroutine rather than on the main thread; the prints
                    // that follow only dump the response for debugging.
                    val rs = ServiceMgr.luService.riskManagement().safeExecute()
                    println(rs.isSuccessful)
                    println(rs.code())
                    println(rs.message())
                    println(rs.raw().toString())
                    println(rs.body()?.toJson())
                    // Dialog and startActivity calls need the UI thread. The dialog is dismissed
                    // for every returned response, but navigation happens only when the response
                    // is successful, the body is non-null, status is 1 and data is non-null;
                    // otherwise the user stays here and can press the button again.
                    runOnUiThread {
                        dialog.dismiss()
                        if (rs.isSuccessful) {
                            rs.body()?.apply {
                                if (status == 1)
                                    data?.run {
                                        if(menus.isEmpty()){
                                            Log.d(tag_step, "PetitionSellActivity:jump MainActivity menus is Empty ")
                                            startActivity(
                                                Intent(
                                                    this@PetitionSellActivity,
                                                    MainActivity::class.java
                                                )
                                            )
                                        }else{
                                            Log.d(tag_step, "PetitionSellActivity:jump EmptyFKActivity  ${menus}  ")
                                            startActivity(
                                                Intent(
                                                    this@PetitionSellActivity,
                                                    EmptyFKActivity::class.java
                                                ).apply {
                                                    // The menus list travels under the "keys" extra for
                                                    // EmptyFKActivity to read.
                                                    putExtra("keys", menus)
                                                    // CLEAR_TASK together with NEW_TASK empties the
                                                    // current task, so EmptyFKActivity becomes its root
                                                    // and Back does not return to this or earlier
                                                    // screens.
                                                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                })
                                        }
                                        // Sits inside data?.run, so the screen finishes only after
                                        // one of the two navigations above was started.
                                        finish()
                                    }
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        const val tag = "PetitionSellActivity"
    }
}
