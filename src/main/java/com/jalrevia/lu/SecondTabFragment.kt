/*
 * Hosts an AppWebView that loads one fixed page with a loading indicator and decides which
 * navigations it may follow. Both shouldOverrideUrlLoading overloads end by returning true, so
 * top-level navigations never replace the fixed page in this WebView. Subframe and non-GET
 * requests in the request-based form are the exception and load normally. Page finish hides the
 * indicator, and a main-frame error or HTTP error swaps in the fail view, whose click reloads the
 * same page. The fragment lifecycle is forwarded to the WebView, which is destroyed together with
 * the fragment's view.
 */
package com.jalrevia.lu

import android.annotation.TargetApi
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.jalrevia.lu.widget.AppWebView

/**
 * Shows one fixed page. Top-level GET navigations from it open in WebActivity instead of inside
 * this WebView, or in the browser when they leave its site.
 */
class SecondTabFragment : Fragment() {

    /**
     * Assigned in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var root: View
    /**
     * Nullable and always used through ?. so a layout without this view just skips every WebView
     * step.
     */
    var webView: AppWebView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_second_tab, container, false)

        webView = root.findViewById(info.breezes.os.lu.yi41huigou.R.id.webView)
        webView?.run {
            webViewClient = object : WebViewClient() {
                @RequiresApi(21)
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // Subframe requests and non-GET ones such as form posts return false and load
                    // inside the WebView. A null request also returns false at the next check,
                    // because its method is null rather than "GET".
                    if (request != null && !request.isForMainFrame) return false
                    if (request?.method != "GET") return false
                    val url = request.url.toString()
                    // When opensOutside answers true the navigation is consumed here and
                    // WebActivity is not started.
                    if (webView?.opensOutside(request.url) == true) return true
                    // activity!! throws if the fragment is detached when a navigation arrives.
                    startActivity(
                        Intent(activity!!, WebActivity::class.java).apply {
                            putExtra(Intent.EXTRA_TEXT, url)
                        }
                    )
                    return true
                }

                // This string form carries no frame or method information, so every URL is
                // intercepted here, including a null one, which reaches WebActivity as a null
                // extra.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    if (webView?.opensOutside(url?.let { Uri.parse(it) }) == true) return true
                    startActivity(
                        Intent(activity!!, WebActivity::class.java).apply {
                            putExtra(Intent.EXTRA_TEXT, url)
                        }
                    )
                    return true
                }

                // Hides the indicator shown before the initial load or a retry.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    webView?.hideLoading()
                }

                // As with HTTP errors below, only a main-frame error replaces the page with the fail
                // view.
                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)
                    // Errors from subresources such as images or scripts are ignored, so the page
                    // already shown stays in place.
                    if (request != null && request.isForMainFrame) {
                        webView?.hideLoading()
                        webView?.showFailView()
                    }
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                override fun onReceivedHttpError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    errorResponse: WebResourceResponse?
                ) {
                    super.onReceivedHttpError(view, request, errorResponse)
                    if (request != null && request.isForMainFrame) {
                        webView?.hideLoading()
                        webView?.showFailView()
                    }
                }
            }
        }
        // A retry always reloads the fixed page, whatever URL failed.
        webView?.failClicked = View.OnClickListener {
            webView?.showLoading()
            webView?.loadUrl("http://www.app-host.example/api/index.php?c=page&m=n_fuwu")
        }

        webView?.showLoading()
        webView?.loadUrl("http://www.app-host.example/api/index.php?c=page&m=n_fuwu")

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Sets the host activity's title whenever this fragment's activity is created.
        activity?.setTitle("服务")
    }

    override fun onResume() {
        super.onResume()
        // Resuming and pausing the WebView with the fragment stops its background processing while
        // the tab is not visible.
        webView?.onResume()

    }

    override fun onPause() {
        super.onPause()
        webView?.onPause()
    }

    override fun onDestroyView() {
        // The indicator is hidden before destroy so nothing is left attached to a destroyed
        // WebView.
        webView?.hideLoading()
        webView?.destroy()
        super.onDestroyView()
    }
}
