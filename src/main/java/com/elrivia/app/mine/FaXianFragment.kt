/*
 * Hosts a web page in a fragment, with the title bar's back image used to step back through the
 * WebView history. initView takes the back image, hides it, wires its click handler, and then
 * calls initWebView. initWebView configures the settings and both clients, then loads the fixed
 * home URL. The back image's visibility is state shared by two paths: link navigation shows it for
 * any URL other than the home URL, and back clicks hide it once the history returns to its first
 * entry. The chrome client copies load progress into the progress bar.
 */
package com.elrivia.app.mine

import android.graphics.Bitmap
import android.os.Build
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import com.caltezo.BaseFragment
import com.caltezo.utils.clickWithTrigger
import com.elrivia.app.R
import kotlinx.android.synthetic.main.fragment_faxian.view.*

class FaXianFragment : BaseFragment() {
    override fun getResourceId(): Int {
        return R.layout.fragment_faxian
    }

    private lateinit var backImg: ImageView

    override fun initView() {
        backImg = rootView.btbv.setBarTitle("发现").backImg
        // INVISIBLE keeps the image's layout space at start; every later hide uses GONE.
        backImg.visibility = View.INVISIBLE
        backImg.clickWithTrigger {
            if (rootView.wView.canGoBack()) {

                // The list is a snapshot taken before goBack, so currentIndex still holds the
                // position before the step. For example, an index of 1 means this click lands on
                // the first entry, so the image is hidden.
                val webBackForwardList = rootView.wView.copyBackForwardList()

                if (webBackForwardList.currentIndex > 0) {
                    rootView.wView.goBack()
                    // going back to the first page hides the back button
                    if (webBackForwardList.currentIndex == 1) {
                        backImg.visibility = View.GONE
                    }
                }
                if (webBackForwardList.currentIndex == 0) {
                    backImg.visibility = View.GONE
                }
            } else {
                // With no history to return to, the button has nothing to do and is hidden.
                backImg.visibility = View.GONE
            }
        }
        initWebView()
    }

    private fun initWebView() {
        rootView.wView.run {
            settings.run {
                // HTTPS pages may load HTTP content. The setting exists only from API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    //5.0及以上使用
                    mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                }
                // DOM storage and JavaScript let scripted pages run. The wide viewport and
                // overview mode fit the page to the screen width.
                domStorageEnabled = true
                javaScriptEnabled = true
                blockNetworkImage = false
                useWideViewPort = true
                loadWithOverviewMode = true
                blockNetworkImage = false
                setBuiltInZoomControls(true)
                setSupportZoom(true)
                mediaPlaybackRequiresUserGesture = true
                pluginState = WebSettings.PluginState.ON
                allowFileAccess = true
                javaScriptCanOpenWindowsAutomatically = true
            }
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(webView: WebView?, url: String?, bitmap: Bitmap?) {
                    super.onPageStarted(webView, url, bitmap)
                }

                override fun onPageFinished(webView: WebView?, url: String?) {
                    super.onPageFinished(webView, url)
                }

                override fun onReceivedError(webView: WebView?, webResourceRequest: WebResourceRequest?, webResourceError: WebResourceError?) {
                    super.onReceivedError(webView, webResourceRequest, webResourceError)
                }

                // Loading the URL here and returning true keeps every followed link inside this
                // WebView. The match is on the exact string, so the home page reached with any
                // other parameters still shows the back image.
                override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
                    // the back button is shown on every page except the home page
                    if ("http://mp.weixin.qq.com/mp/homepage?__biz=MzIwOTY3NTc0MA==&hid=4&sn=88645ab062fc7bb4c0a9683d02181c8d" == url) {
                        backImg.visibility = View.GONE
                    } else {
                        backImg.visibility = View.VISIBLE
                    }
                    webView?.loadUrl(url)
                    return true
                }
            }

            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(webView: WebView?, newProgress: Int) {
                    super.onProgressChanged(webView, newProgress)
                    // Once the bar is hidden at 100, nothing here makes it visible again, so later
                    // page loads only update a hidden bar.
                    this@FaXianFragment.rootView.progressBar.progress = newProgress
                    if (newProgress == 100) {
                        this@FaXianFragment.rootView.progressBar.visibility = View.GONE
                    }
                }
            }

            // This is the same string that shouldOverrideUrlLoading compares against, so the start
            // page matches the hidden back image.
            loadUrl("http://mp.weixin.qq.com/mp/homepage?__biz=MzIwOTY3NTc0MA==&hid=4&sn=88645ab062fc7bb4c0a9683d02181c8d")
        }

    }
}
