/*
 * Gives page JavaScript the login state, session id and user id, and lets it open native login,
 * register, verification, risk-control and contact-picking screens. Each screen is started with
 * the requestId of the web view that owns this bridge. AppWebView compares that id with the REQ_ID
 * of the result broadcasts those screens send, so each result reaches the page that asked for it.
 */
package com.jalrevia.lu.widget

import android.content.Context
import android.content.Intent
import android.support.annotation.Keep
import android.webkit.JavascriptInterface
import com.jalrevia.lu.HumanVerifyActivity
import com.jalrevia.lu.JUMP
import com.jalrevia.lu.LoginActivity
import com.jalrevia.lu.MOBILE
import com.jalrevia.lu.PickContactActivity
import com.jalrevia.lu.REQ_ID
import com.jalrevia.lu.RegisterActivity
import com.jalrevia.lu.TARGET
import com.jalrevia.lu.baiqishi.RiskControlActivity
import com.jalrevia.lu.util.sid
import com.jalrevia.lu.util.uid
import com.jalrevia.lu.util.isLoggedIn

/**
 * Keep stops code shrinking from removing or renaming this class, because JavaScript calls its
 * methods by name.
 */
@Keep
class AppApi(val context: Context, private val requestId: String) {

    /**
     * Only methods marked JavascriptInterface are visible to page scripts, and they run on a
     * WebView background thread rather than the UI thread.
     */
    @JavascriptInterface
    fun isLogin(): Boolean {
        return context.isLoggedIn
    }

    @JavascriptInterface
    fun getSessionId():String {
        // A null session id becomes an empty string, so the page always gets a string.
        return context.sid?:""
    }

    @JavascriptInterface
    fun getUserId():String {
        return context.uid?:""
    }

    @JavascriptInterface
    fun startHumanVerify() {
        val intent = Intent(context, HumanVerifyActivity::class.java)
        // The new screen needs requestId to label its result broadcast, and AppWebView drops
        // broadcasts whose REQ_ID differs.
        intent.putExtra(REQ_ID, requestId)
        context.startActivity(intent)
    }

    @JavascriptInterface
    fun toLogin(mobile:String) {
        val intent = Intent(context, LoginActivity::class.java)
        intent.putExtra(REQ_ID, requestId)
        intent.putExtra(MOBILE, mobile)
        // JUMP passes a page address to the login screen; toLogin2 below is the same call without
        // it.
        intent.putExtra(JUMP, "http://www.app-host.example/zxw_api/index.php?c=page&m=n_sm")
        context.startActivity(intent)
    }

    @JavascriptInterface
    fun toLogin2(mobile:String) {
        val intent = Intent(context, LoginActivity::class.java)
        intent.putExtra(REQ_ID, requestId)
        intent.putExtra(MOBILE, mobile)
        context.startActivity(intent)
    }

    @JavascriptInterface
    fun toRegister(mobile:String) {
        val intent = Intent(context, RegisterActivity::class.java)
        intent.putExtra(REQ_ID, requestId)
        intent.putExtra(MOBILE, mobile)
        intent.putExtra(JUMP, "http://www.app-host.example/zxw_api/index.php?c=page&m=n_sm")
        context.startActivity(intent)
    }

    @JavascriptInterface
    fun bqsrz(target:String) {
        val intent = Intent(context, RiskControlActivity::class.java)
        intent.putExtra(REQ_ID, requestId)
        // AppWebView reads TARGET back from the ACTION_RISK_RESULT broadcast and passes it to the
        // page's onRiskCallback.
        intent.putExtra(TARGET, target)
        context.startActivity(intent)
    }

    @JavascriptInterface
    fun pickContact() {
        val intent = Intent(context, PickContactActivity::class.java)
        intent.putExtra(REQ_ID, requestId)
        context.startActivity(intent)
    }
}
