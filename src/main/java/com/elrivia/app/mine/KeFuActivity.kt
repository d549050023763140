/*
 * Shows a fixed chat web page with JavaScript and DOM storage turned on, and keeps the loading
 * indicator up while a page loads. initView wires the back button and calls initWebView, which
 * installs the client and then loads the page. The client shows the indicator when a page starts
 * and dismisses it when the page finishes or when an error is reported.
 */
package com.elrivia.app.mine

import android.graphics.Bitmap
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.utils.Klog
import com.caltezo.utils.clickWithTrigger
import com.elrivia.app.R
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import kotlinx.android.synthetic.main.activity_kefu.*

class KeFuActivity : BaseActivity() {

    override fun initView() {
        btbv.setBarTitle("示例公司").backImg.clickWithTrigger {
            AppManager.getAppManager().finishActivity(this)
        }

        initWebView()
    }

    private fun initWebView() {
        //初始化WebView配置
        val ws = wView.getSettings()
        ws.setDomStorageEnabled(true)
        ws.setJavaScriptEnabled(true)
        //增加WebViewClient 对网页加载显示进行监听，显示加载框
        val wvc: WebViewClient = object : WebViewClient() {
            // 这个方法在网页加载开始的时候会被调用：
            override fun onPageStarted(
                webView: WebView?,
                url: String?,
                favicon: Bitmap?
            ) {
                super.onPageStarted(webView, url, favicon)
                Klog.d("--------onPageStarted---------")
                // Runs for each page start, including redirects and in-page navigation that
                // trigger a new load.
                showLoading()
            }

            // 这个方法在所有的页面资源装载完成后被调用
            override fun onPageFinished(webView: WebView?, url: String?) {
                super.onPageFinished(webView, url)
                Klog.d("-------onPageFinished---------")
                dismissLoading()
            }

            override fun onReceivedError(
                webView: WebView?,
                webResourceRequest: WebResourceRequest?,
                webResourceError: WebResourceError?
            ) {
                super.onReceivedError(webView, webResourceRequest, webResourceError)
                Klog.d("-------onReceivedError---------")
                // Also dismissed here so a failed load does not leave the indicator on screen.
                dismissLoading()
            }
        }

        // Set before loadUrl so that the first page start already reaches showLoading.
        wView.webViewClient = wvc
        //加载需要显示的网页
        wView.loadUrl("https://YOUR_ACCOUNT_ID.kf5.com/kchat/YOUR_CHAT_ID#/")
    }

    override fun layoutId(): Int {
        return R.layout.activity_kefu
    }
}
