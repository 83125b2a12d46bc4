package com.jalrevia.lu.baiqishi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import riskcontrol.RiskControlSdk
import com.jalrevia.lu.ACTION_RISK_RESULT
import com.jalrevia.lu.BaseActivity
import com.jalrevia.lu.CODE
import com.jalrevia.lu.MSG
import com.jalrevia.lu.REQ_ID
import com.jalrevia.lu.TARGET
import com.jalrevia.lu.util.uif

/**
 * Runs the risk-control authorisation for TARGET ("yunyingshang" or "zhifubao") through the SDK,
 * then reports CODE (0 on success) and MSG as its result and as the ACTION_RISK_RESULT broadcast,
 * and finishes. Name, id number and mobile come from the extras, else from the stored user info.
 */
class RiskControlActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val target = intent.getStringExtra(TARGET)
        RiskControlSdk.authorize(this, target,
                intent.getStringExtra("name") ?: uif?.name,
                intent.getStringExtra("certNo") ?: uif?.idcode,
                intent.getStringExtra("mobile") ?: uif?.mobile) { code, msg ->
            setResult(Activity.RESULT_OK, Intent().putExtra(CODE, code).putExtra(MSG, msg))
            sendLocalBroadcast(Intent(ACTION_RISK_RESULT)
                    .putExtra(REQ_ID, intent.getStringExtra(REQ_ID))
                    .putExtra(TARGET, target)
                    .putExtra(CODE, code)
                    .putExtra(MSG, msg))
            finish()
        }
    }
}
