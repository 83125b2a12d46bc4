/*
 * A WebView that exposes AppApi to its pages as TmApp, keeps pages from other hosts out of the
 * view, and passes native results back into the page. A page calls a TmApp method, which starts an
 * activity tagged with this view's requestId. A local broadcast carrying the same id then reaches
 * localReceiver, which posts an evaluateJavascript call to onContactPicked or onRiskCallback. The
 * view also shows loading and failure overlays as child views and forwards pause and resume to
 * page functions. destroy must be called to unregister the receiver.
 */
package com.jalrevia.lu.widget

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.support.annotation.Keep
import android.support.v4.content.LocalBroadcastManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.jalrevia.lu.ACTION_HUMAN_VERIFY
import com.jalrevia.lu.ACTION_PICK_CONTACT
import com.jalrevia.lu.ACTION_RISK_RESULT
import com.jalrevia.lu.CODE
import com.jalrevia.lu.MSG
import com.jalrevia.lu.NAME
import com.jalrevia.lu.PHONE
import com.jalrevia.lu.R
import com.jalrevia.lu.REQ_ID
import com.jalrevia.lu.TARGET
import java.util.UUID

@SuppressLint("SetJavaScriptEnabled")
@Keep
class AppWebView : WebView {
    /**
     * Random per instance; compared with REQ_ID on every broadcast so that several web views each
     * get only the results of activities they started.
     */
    internal val requestId = UUID.randomUUID().toString()
    /**
     * Set by onPause so that onResume notifies the page only after a real pause and not on the
     * first resume.
     */
    private var fromPause = false

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs){
        setupWebView()
        registerLocalCastReceiver()

        //=========================================便捷引用自定义的loadview，failview的listener=================================================
        val layoutInflater = LayoutInflater.from(context)
        // Both overlays are inflated without being attached; only showLoading and showFailView add
        // them.
        loadView = layoutInflater.inflate(R.layout.webview_loading, this, false)
        failView = LayoutInflater.from(context).inflate(R.layout.webview_fail, this, false)
        // A tap removes the fail view first and then hands the click to failClicked, if one is
        // set.
        failView.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                hideFailView()
                failClicked?.onClick(v)
            }
        })
        //=========================================================================================================================
    }
    /**
     * The secondary constructor delegates to the primary one, so both views are always set before
     * any show or hide call.
     */
    private lateinit var loadView:View
    private lateinit var failView:View

    constructor(context: Context) : this(context, null)

    private fun registerLocalCastReceiver() {
        val filter = IntentFilter(ACTION_RISK_RESULT).apply {
            addAction(ACTION_PICK_CONTACT)
            addAction(ACTION_HUMAN_VERIFY)
        }
        // Stays registered for the view's lifetime; destroy removes it.
        LocalBroadcastManager.getInstance(context).registerReceiver(localReceiver, filter)
    }

    @SuppressLint("JavascriptInterface")
    private fun setupWebView() {
        isHorizontalScrollBarEnabled = false

        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.useWideViewPort = true
        settings.setAppCacheEnabled(true)
        settings.cacheMode = WebSettings.LOAD_DEFAULT

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Blocks http resources inside https pages; the setting only exists from Lollipop on.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        // Appends a marker to the user agent so served pages can detect that they run inside this
        // app.
        settings.userAgentString = settings.userAgentString + ";TM APP/1.0.0"

        // Pages reach the bridge as window.TmApp.
        addJavascriptInterface(AppApi(context, requestId), "TmApp")

        webViewClient = object : WebViewClient() {
            // Both overloads go through opensOutside, since older systems call only the String
            // version. Returning true stops the WebView from loading the URL itself.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return opensOutside(request?.url)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return opensOutside(url?.let { Uri.parse(it) })
            }
        }

        webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                // Shows the JavaScript alert as a native dialog. Returning true marks it as
                // handled, and the script waits until result is confirmed or cancelled.
                AlertDialog.Builder(view?.context)
                        .setTitle(null)
                        .setMessage(message)
                        .setPositiveButton("确定") { _, _ -> result?.confirm() }
                        .setOnCancelListener { result?.cancel() }
                        .show()

                return true
            }

            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                // Dismissing the dialog with back counts as cancel, so the page's confirm()
                // returns false.
                AlertDialog.Builder(view?.context)
                        .setTitle(null)
                        .setMessage(message)
                        .setPositiveButton("确定") { _, _ -> result?.confirm() }
                        .setNegativeButton("取消") { _, _ -> result?.cancel() }
                        .setOnCancelListener { result?.cancel() }
                        .show()
                return true
            }
        }
    }

    // The host of the first page loaded: the TmApp bridge serves that site's pages alone
    private var site: String? = null

    override fun loadUrl(url: String?) {
        if (site == null) site = url?.let { Uri.parse(it).host }
        super.loadUrl(url)
    }

    /** Hands a page of another site to the browser, away from the bridge; true when it did. */
    fun opensOutside(url: Uri?): Boolean {
        // A null URL stays in the view. While site is still null, any URL that has a host is sent
        // outside.
        if (url == null || url.host == site) return false
        // ACTION_VIEW lets the system choose an app that handles the address.
        context.startActivity(Intent(Intent.ACTION_VIEW, url))
        return true
    }

    // Escapes a value for use inside a double-quoted JavaScript string literal
    private fun escapeJs(value: String?): String {
        // A null value becomes the text "null". Backslashes are replaced first so that the
        // backslashes added by later steps are not doubled. U+2028 and U+2029 end lines inside
        // JavaScript strings, so they are escaped as well.
        return value.toString()
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029")
    }

    private val localReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            println(intent.action)
            when (intent.action) {
                ACTION_PICK_CONTACT -> {
                    //过滤requestId
                    if(requestId != intent.getStringExtra(REQ_ID)) return

                    // A missing CODE defaults to -1, so only an explicit 0 reaches the page as
                    // true.
                    val code        = intent.getIntExtra(CODE, -1)
                    val displayName = intent.getStringExtra(NAME)
                    val phone       = intent.getStringExtra(PHONE)

                    // post queues the script on the view's UI thread, where evaluateJavascript
                    // must run.
                    post {
                        // The try/catch means a page without onContactPicked only logs the error.
                        // A name of A"B is passed as "A\"B".
                        val script = "try{onContactPicked(${code == 0},\"${escapeJs(displayName)}\",\"${escapeJs(phone)}\");}catch(e){console.log(e);}"
                        evaluateJavascript(script, null)
                    }
                }
                ACTION_HUMAN_VERIFY -> {
                    //过滤requestId
                    if(requestId != intent.getStringExtra(REQ_ID)) return

                    val code       = intent.getIntExtra(CODE, -1)
                    val completeReq= intent.getStringExtra(MSG)

                    post {
                        // Human verification reports through onRiskCallback as well, with the
                        // fixed target "SMRZ".
                        val script = "try{onRiskCallback(${code == 0},\"SMRZ\",\"${escapeJs(completeReq)}\");}catch(e){console.log(e);}"
                        evaluateJavascript(script, null)
                    }
                }
                ACTION_RISK_RESULT -> {
                    //过滤requestId
                    if(requestId != intent.getStringExtra(REQ_ID)) return

                    val target     = intent.getStringExtra(TARGET)
                    // This default is 100 rather than -1; any value other than 0 is still reported
                    // as failure.
                    val code       = intent.getIntExtra(CODE, 100)
                    val completeReq= intent.getStringExtra(MSG)

                    post {
                        val script = "try{onRiskCallback(${code == 0},\"${escapeJs(target)}\",\"${escapeJs(completeReq)}\");}catch(e){console.log(e);}"
                        evaluateJavascript(script, null)
                    }
                }
                else -> println("unknown action:" + intent.action)
            }
        }
    }

    var failClicked:OnClickListener? = null
    //==================================================失败页加载===============================================
    fun showFailView(){
        // Detaching from any current parent first prevents addView from throwing, so repeated show
        // calls are allowed.
        val parent = failView.parent
        if(parent != null) {
            val viewGroup = parent as ViewGroup
            viewGroup.removeView(failView)
        }
        // Blanks the page document so it does not show behind the fail view.
        evaluateJavascript("try{document.write(\"\");}catch(e){console.log(e);}",null)
        addView(failView)
    }
    fun hideFailView(){
        val parent = failView.parent
        if(parent != null) {
            val viewGroup = parent as ViewGroup
            viewGroup.removeView(failView)
        }
    }
    //==========================================================================================================

    //==================================================加载页加载===============================================
    fun showLoading(){
        val parent = loadView.parent
        if(parent != null){
            val viewGroup = parent as ViewGroup
            viewGroup.removeView(loadView)
        }
        addView(loadView)
        // The spinner runs only while the overlay is attached, and hideLoading stops it.
        loadView.findViewById<RotateLoading>(R.id.loadingView).start()

    }

    fun hideLoading(){
        val parent = loadView.parent
        if(parent != null){
            val viewGroup = parent as ViewGroup
            viewGroup.removeView(loadView)
        }
        loadView.findViewById<RotateLoading>(R.id.loadingView).stop()
    }
    //==========================================================================================================

    override fun destroy() {
        // The owner must call destroy when discarding the view; until then the registered receiver
        // keeps this view reachable.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(localReceiver)
        super.destroy()
    }

    override fun onResume() {
        super.onResume()
        if (fromPause) {
            // The flag is cleared so that each pause produces only one page onResume call.
            fromPause = false
            val script = "try{onResume();}catch(e){console.log(e);}"
            evaluateJavascript(script, null)
        }
    }

    override fun onPause() {
        super.onPause()
        fromPause = true
        val script = "try{onPause();}catch(e){console.log(e);}"
        // The page's onPause runs on every pause, and its onResume runs only after a pause.
        evaluateJavascript(script, null)
    }
}
