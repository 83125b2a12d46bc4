/*
 * Connects an AppWebView's client callbacks to its loading and fail views, and passes the
 * activity's lifecycle on to the WebView. The URL read in onCreate is captured by the fail-view
 * listener, so a retry reloads that same page.
 */
package com.jalrevia.lu

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.jalrevia.lu.widget.AppWebView

/**
 * Shows the page whose URL comes in Intent.EXTRA_TEXT, with the loading view until it has loaded
 * and the fail view, which reloads on a tap, after a main-frame error. Links to other sites open
 * in the browser.
 */
class WebActivity : BaseActivity() {
    lateinit var webView: AppWebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        setupActionBar(findViewById(R.id.toolbar))
        val url = intent.getStringExtra(Intent.EXTRA_TEXT)
        webView = findViewById(R.id.webView)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Returning true stops the WebView from loading the link itself. opensOutside
                // makes that choice, and it receives null when url is null.
                return webView.opensOutside(url?.let { Uri.parse(it) })
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                webView.hideLoading()
            }

            // Errors also arrive for images and scripts; only a main-frame failure swaps the page
            // for the fail view.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                if (request?.isForMainFrame == true) {
                    webView.hideLoading()
                    webView.showFailView()
                }
            }
        }
        // This captures the url read above, so a tap on the fail view repeats the first load
        // rather than the last link followed.
        webView.failClicked = View.OnClickListener {
            webView.showLoading()
            webView.loadUrl(url)
        }
        webView.showLoading()
        webView.loadUrl(url)
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    /**
     * hideLoading runs while the WebView is still alive. After destroy, nothing may call webView
     * again.
     */
    override fun onDestroy() {
        webView.hideLoading()
        webView.destroy()
        super.onDestroy()
    }
}
