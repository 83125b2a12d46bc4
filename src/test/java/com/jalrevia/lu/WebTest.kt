/*
 * Holds the helpers that the other test files share, openPage, request and hostLookupFailed, along
 * with tests of WebActivity and its AppWebView. They cover the loading and error views,
 * tap-to-reload, JavaScript alert and confirm dialogs, the pause and resume calls to the page, and
 * the TmApp bridge's session values and screen launches. They also cover which links stay in the
 * view, and how result broadcasts are routed by request id and escaped before they reach the page.
 */
package com.jalrevia.lu

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.support.v4.content.LocalBroadcastManager
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import com.jalrevia.lu.baiqishi.RiskControlActivity
import com.jalrevia.lu.util.setLoggedIn
import com.jalrevia.lu.util.sid
import com.jalrevia.lu.util.uid
import com.jalrevia.lu.widget.AppApi
import com.jalrevia.lu.widget.AppWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The address every WebActivity here loads; links on this host stay inside the view.
 */
const val PAGE = "http://www.app-host.example/page.html"

/**
 * The URL goes in as EXTRA_TEXT, and the controller is returned so callers can pause and resume
 * the activity.
 */
fun openPage(): ActivityController<WebActivity> =
        Robolectric.buildActivity(WebActivity::class.java, Intent().putExtra(Intent.EXTRA_TEXT, PAGE)).setup()

/** A page's GET request for [url], from its main frame or, with [mainFrame] false, for a part of it. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    // Only the URL and the main-frame flag vary between requests; every request is a GET without
    // headers and is neither a redirect nor from a gesture.
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

/**
 * Gives onReceivedError a DNS failure code, which the client answers by showing its error view.
 */
fun hostLookupFailed() = object : WebResourceError() {
    override fun getErrorCode() = ERROR_HOST_LOOKUP
    override fun getDescription() = "host lookup"
}

@RunWith(RobolectricTestRunner::class)
class WebTest {

    @Test
    fun pageLoadsThenFailsAndReloadsOnTap() {
        val web = openPage().get().webView
        val page = shadowOf(web)
        assertEquals(PAGE, page.lastLoadedUrl)
        // The page's only child is the loading view, which onPageFinished removes.
        assertEquals(1, web.childCount) // the loading view
        page.webViewClient.onPageFinished(web, PAGE)
        assertEquals(0, web.childCount)

        page.webViewClient.onReceivedError(web, request(PAGE), hostLookupFailed())
        // The error is for the main frame, so the error view takes the empty slot.
        assertEquals(1, web.childCount)
        // Loading another URL first means the next assertion proves that the tap loaded PAGE
        // again.
        web.loadUrl("about:blank")
        web.getChildAt(0).performClick()
        assertEquals(PAGE, page.lastLoadedUrl)
        assertEquals(1, web.childCount) // the loading view again
    }

    @Test
    fun dialogsAnswerThePageAndPauseAndResumeReachIt() {
        val controller = openPage()
        val web = controller.get().webView
        // The receiver does nothing; the outcome is read from the JsResult itself.
        val alert = JsResult(JsResult.ResultReceiver { })
        shadowOf(web).webChromeClient.onJsAlert(web, PAGE, "alert", alert)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(alert.result)
        val confirm = JsResult(JsResult.ResultReceiver { })
        shadowOf(web).webChromeClient.onJsConfirm(web, PAGE, "confirm", confirm)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The negative button cancels the confirm, so the page sees false.
        assertTrue(shadowOf(confirm).wasCancelled())
        // dismissed with the back button, either dialog still answers the page
        for (ask in listOf(shadowOf(web).webChromeClient::onJsAlert, shadowOf(web).webChromeClient::onJsConfirm)) {
            val dismissed = JsResult(JsResult.ResultReceiver { })
            ask(web, PAGE, "dismissed", dismissed)
            ShadowAlertDialog.getLatestAlertDialog().cancel()
            ShadowLooper.idleMainLooper()
            // Cancelling the dialog, as the back button does, must still cancel the JsResult, or
            // the page would wait for an answer forever.
            assertTrue(shadowOf(dismissed).wasCancelled())
        }

        controller.pause()
        // Each lifecycle step is passed to the page as a script call.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("onPause()"))
        controller.resume()
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("onResume()"))
    }

    @Test
    fun bridgeGivesTheSessionAndOpensScreensWithThePagesRequestId() {
        val activity = openPage().get()
        val api = shadowOf(activity.webView).getJavascriptInterface("TmApp") as AppApi
        // Setting sid and uid alone is not enough; isLogin turns true only after setLoggedIn.
        assertFalse(api.isLogin())
        activity.sid = "S1"
        activity.uid = "U1"
        activity.setLoggedIn()
        assertTrue(api.isLogin())
        assertEquals("S1", api.getSessionId())
        assertEquals("U1", api.getUserId())

        api.toLogin("13800000000")
        val login = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals("13800000000", login.getStringExtra(MOBILE))
        // toLogin passes a URL to return to in JUMP, and toLogin2 passes none.
        assertTrue(login.getStringExtra(JUMP)!!.startsWith("http"))
        api.toLogin2("13800000000")
        assertNull(shadowOf(activity).nextStartedActivity.getStringExtra(JUMP))
        api.toRegister("13800000000")
        assertEquals(RegisterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        for ((open, screen) in listOf({ api.startHumanVerify() } to HumanVerifyActivity::class.java,
                { api.pickContact() } to PickContactActivity::class.java,
                { api.bqsrz("zhifubao") } to RiskControlActivity::class.java)) {
            open()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(screen.name, intent.component!!.className)
            // Each screen carries the request id of the web view that asked, and its answer is
            // routed back by that id.
            assertEquals(activity.webView.requestId, intent.getStringExtra(REQ_ID))
        }

        // the bridge is for the page's own site: a link elsewhere opens in the browser, and an
        // https page loads no plain-http scripts
        val client = shadowOf(activity.webView).webViewClient
        // A link on the page's own host stays in the view (false), and a link to another host is
        // handed to an ACTION_VIEW intent (true).
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("http://www.app-host.example/next.html")))
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("http://elsewhere.example/")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.settings.mixedContentMode)
    }

    @Test
    fun resultsReachOnlyTheirOwnPageWithValuesEscaped() {
        val activity = openPage().get()
        // A second web view gets its own request id, so a broadcast meant for one view can be
        // shown to miss the other.
        val other = AppWebView(activity)
        activity.findViewById<ViewGroup>(android.R.id.content).addView(other)
        // The name holds a quote, a backslash and a newline, which must be escaped before they go
        // into the script.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent(ACTION_PICK_CONTACT)
                .putExtra(REQ_ID, activity.webView.requestId).putExtra(CODE, 0)
                .putExtra(NAME, "a\"b\\c\nd").putExtra(PHONE, "138"))
        ShadowLooper.idleMainLooper()
        // Each special character gets a backslash: the quote becomes \", the backslash \\ and the
        // newline \n, so the string literal stays whole.
        assertEquals("try{onContactPicked(true,\"a\\\"b\\\\c\\nd\",\"138\");}catch(e){console.log(e);}",
                shadowOf(activity.webView).lastEvaluatedJavascript)
        // A broadcast carrying the first view's id leaves the second view untouched.
        assertNull(shadowOf(other).lastEvaluatedJavascript)

        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent(ACTION_HUMAN_VERIFY)
                .putExtra(REQ_ID, other.requestId).putExtra(CODE, -1).putExtra(MSG, "取消验证"))
        ShadowLooper.idleMainLooper()
        assertEquals("try{onRiskCallback(false,\"SMRZ\",\"取消验证\");}catch(e){console.log(e);}", shadowOf(other).lastEvaluatedJavascript)
        // The first view still shows its earlier script, so the human-verify result reached only
        // the view it was meant for.
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("onContactPicked"))
    }
}
