/*
 * Shows the web page passed in the "url" extra in an embedded web view and handles video
 * fullscreen on top of it. initView sets up the title-bar back button, runs initWebView and then
 * loads the page. initWebView installs a client that keeps every link inside the view and a chrome
 * client that hides the progress bar and passes fullscreen requests to showCustomView and
 * hideCustomView. customView and customViewCallback record the fullscreen state, so every back
 * path leaves fullscreen before it steps back through history or closes the screen. The page is
 * reloaded each time the activity stops.
 */
package com.elrivia.app.mine

import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.utils.Klog
import com.caltezo.utils.clickWithTrigger
import com.elrivia.app.R
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import kotlinx.android.synthetic.main.activity_help.*

class HelpActivity : BaseActivity() {
    // Non-null only while a video is hosted fullscreen in flHelp; onBackPressed and onKeyUp check
    // it first, and it also blocks a second fullscreen view from stacking.
    private var customView // 这个是自定义的view
            : View? = null
    private var customViewCallback: IX5WebChromeClient.CustomViewCallback? = null//全屏视图关闭回调

    override fun initView() {
        // May be null; it is loaded below and also compared against history entries to spot the
        // starting page.
        var url = intent.getStringExtra("url")
        btbv.setBarTitle("帮助中心").backImg.clickWithTrigger {
            if (wView.canGoBack()) {
                val webBackForwardList = wView.copyBackForwardList()

                // Example: history [url, A] with index 1 gives url as the previous entry, so the
                // screen closes instead of going back to the start page; with [url, A, B] at index
                // 2 the previous entry is A and goBack runs.
                var currentIndex = webBackForwardList.currentIndex
                if (currentIndex > 0) {
                    val item = webBackForwardList.getItemAtIndex(currentIndex - 1)
                    val previousUrl = item.url
                    // 上一页是初始页面时直接关闭
                    if (previousUrl == url) {
                        AppManager.getAppManager().finishActivity(this)
                    } else {
                        wView.goBack()
                    }
                } else {
                    AppManager.getAppManager().finishActivity(this)
                }
            } else {
                AppManager.getAppManager().finishActivity(this)
            }
        }

        initWebView()
        // Loaded only after initWebView, so both clients are in place before the first navigation.
        wView.loadUrl(url)
    }

    private fun initWebView() {
        // 获取webView的设置
        val settings: WebSettings = wView.settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = 0 // 允许https加载http资源（混合模式）
        }
        settings.javaScriptEnabled = true // 支持js
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true //设置web视图是否以概述模式加载页面，即缩放至屏幕的大小
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.allowFileAccess = true //设置可以访问文件
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN //支持内容重新布局
        settings.setSupportZoom(true) //支持缩放
        settings.builtInZoomControls = true
        settings.useWideViewPort = true
        settings.setSupportMultipleWindows(false) // 不支持多窗口
        //缓存设置
        settings.setAppCacheEnabled(true)
        settings.domStorageEnabled = true
        settings.javaScriptEnabled = true
        //启用定位
        settings.setGeolocationEnabled(true)
        settings.setAppCacheMaxSize(Long.MAX_VALUE)
        settings.loadWithOverviewMode = true
        settings.builtInZoomControls = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        // 媒体播放需要用户手势触发
        settings.setMediaPlaybackRequiresUserGesture(true)

        // 设置Client，webView
        wView.setWebViewClient(object : WebViewClient(){
            // Loading the URL here and returning true keeps every clicked link inside this view
            // instead of handing it to another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                return true
            }
        })
        // 设置ChromeClient，控制进度条
        wView.setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                if (newProgress == 100) {
                    progressBar.visibility = View.GONE
                }
            }

            // Gives the player an empty full-size FrameLayout each time it asks for a loading
            // view.
            override fun getVideoLoadingProgressView(): View { //video视频加载的view
                Klog.d("----------getVideoLoadingProgressView--------")
                val frameLayout = FrameLayout(this@HelpActivity)
                frameLayout.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                return frameLayout
            }

            override fun onShowCustomView(
                view: View,
                callback: IX5WebChromeClient.CustomViewCallback
            ) { //播放网络视频时全屏会被呼叫的方法
                super.onShowCustomView(view, callback)
                showCustomView(view, callback)
            }

            override fun onHideCustomView() { //视频播放退出全屏会被调用的
                super.onHideCustomView()
                hideCustomView()
            }
        })
    }

    /**
     * 视频全屏播放：隐藏原来页面结构，将视频View放在全屏视图上，
     * 同时隐藏状态栏。
     */
    private fun showCustomView(view: View, callback: IX5WebChromeClient.CustomViewCallback) {
        // if a view already exists then immediately terminate the new one
        if (customView != null) {
            // A request arriving while one video is already fullscreen tears down the current one
            // and reports the new one as hidden at once, so the page is not left waiting on a view
            // that is never shown.
            hideCustomView()
            callback.onCustomViewHidden()
            return
        }
        // llhelp holds the normal page and flHelp the fullscreen container; only one of the two is
        // visible at a time.
        llhelp.visibility = View.GONE
        flHelp.visibility = View.VISIBLE
        //先移除所有，防止多次播放视图
        flHelp.removeAllViews()
        // Add the custom view to its container.
        flHelp.addView(view)
        customView = view
        setStatusBarVisibility(false)
        // Stored so that hideCustomView can tell the page when fullscreen ends.
        customViewCallback = callback
    }

    /**
     * 设置状态栏是否可见
     *
     * @param visible
     */
    private fun setStatusBarVisibility(visible: Boolean) {
        // FLAG_FULLSCREEN is always passed as the mask, so a value of 0 clears the bit and shows
        // the status bar, while the flag itself sets the bit and hides it.
        val flag = if (visible) 0 else WindowManager.LayoutParams.FLAG_FULLSCREEN
        window.setFlags(flag, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    // Priority order: leave fullscreen first, else step back in web history, else close through
    // AppManager.
    override fun onBackPressed() {
        super.onBackPressed()
        if (customView != null) { //播放时退出播放，否则报错
            hideCustomView()
        } else {
            if (wView.canGoBack()) {
                wView.goBack()
            } else {
                AppManager.getAppManager().finishActivity(this)
            }
        }
    }

    // Consumes BACK on key release (returns true) with the same order as onBackPressed, but closes
    // with finish() directly; other keys go to the default handling.
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (customView != null) {
                    hideCustomView()
                } else if (wView.canGoBack()) {
                    wView.goBack()
                } else {
                    finish()
                }
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }

    /**
     * 隐藏视频，退出全屏
     */
    private fun hideCustomView() {
        // Returns early when no video is fullscreen, so a repeated call does nothing.
        if (customView == null) {
            return
        }
        setStatusBarVisibility(true)
        llhelp.visibility = View.VISIBLE
        flHelp.removeAllViews()
        customView = null
        flHelp.visibility = View.GONE
        if (customViewCallback != null) {
            customViewCallback!!.onCustomViewHidden()
        }
    }


    // Runs on every stop, for example when HelpActivity is covered or the app goes to the
    // background, so on return the page starts over and any video stops.
    override fun onStop() {
        super.onStop()
        //重新加载页面
        wView.reload()
    }

    override fun layoutId(): Int {
        return R.layout.activity_help
    }

}
