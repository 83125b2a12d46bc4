/*
 * Checks RiskControlActivity when the page opens it through the bqsrz bridge call. authorise
 * builds the screen from the started intent, idles the looper and expects it to finish at once
 * with RESULT_OK; CODE in the result tells success from failure. The page hears the outcome
 * through onRiskCallback with the same target.
 */
package com.jalrevia.lu

import android.app.Activity
import android.content.Intent
import com.jalrevia.lu.baiqishi.RiskControlActivity
import com.jalrevia.lu.widget.AppApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RiskControlTest {
    private val page = openPage().get()

    private fun authorise(intent: Intent): RiskControlActivity {
        val risk = Robolectric.buildActivity(RiskControlActivity::class.java, intent).setup().get()
        // The screen finishes through posted work, so the looper is idled before its state is
        // checked.
        ShadowLooper.idleMainLooper()
        assertTrue(risk.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(risk).resultCode)
        return risk
    }

    private fun askedByThePage(target: String): RiskControlActivity {
        (shadowOf(page.webView).getJavascriptInterface("TmApp") as AppApi).bqsrz(target)
        return authorise(shadowOf(page).nextStartedActivity)
    }

    @Test
    fun authorisationAskedByThePageComesBackToIt() {
        val risk = askedByThePage("zhifubao")
        // A missing CODE reads as -1 here, so only an explicit 0 passes.
        assertEquals(0, shadowOf(risk).resultIntent.getIntExtra(CODE, -1))
        assertEquals("try{onRiskCallback(true,\"zhifubao\",\"授权成功\");}catch(e){console.log(e);}",
                shadowOf(page.webView).lastEvaluatedJavascript)
    }

    @Test
    fun anUnknownTargetFails() {
        val risk = askedByThePage("taobao")
        // Here the default is 0, so a missing CODE fails this check just as CODE 0 would.
        assertNotEquals(0, shadowOf(risk).resultIntent.getIntExtra(CODE, 0))
        assertTrue(shadowOf(page.webView).lastEvaluatedJavascript.startsWith("try{onRiskCallback(false,\"taobao\","))
    }
}
