/*
 * Sets up the app's shared services when the process starts. It sets the base app context and URL,
 * creates a global Handler, configures TUIKit chat, builds a Qiniu UploadManager, and starts Bugly
 * crash reporting and the TBS WebView settings. The companion fields are lateinit and are assigned
 * only in onCreate, so reading them before that throws UninitializedPropertyAccessException.
 */
package com.elrivia.app

import android.app.Application
import android.os.Handler

import com.caltezo.network.network.BaseApp
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UploadManager
import com.tencent.bugly.Bugly
import com.tencent.imsdk.v2.V2TIMSDKConfig
import com.tencent.qcloud.tim.uikit.NoticeShowCallBack
import com.tencent.qcloud.tim.uikit.TUIKit
import com.tencent.qcloud.tim.uikit.config.CustomFaceConfig
import com.tencent.qcloud.tim.uikit.config.GeneralConfig
import com.tencent.smtt.sdk.QbSdk

import java.util.HashMap

class App :Application(){

    companion object{
        lateinit var mHandler: Handler
        lateinit var uploadManager: UploadManager
    }
    override fun onCreate() {
        super.onCreate()
        BaseApp.initBaseApp()
            .setAppContext(this)
            .setBase_url("https://api.example/")
        // Handler() binds to the current thread's Looper, and onCreate runs on the main thread, so
        // anything posted to it runs there.
        mHandler = Handler();        //提供全局Handler

        // Each sub-config is replaced with a fresh default object before TUIKit.init receives the
        // config.
        var config = TUIKit.getConfigs()
        config.sdkConfig = V2TIMSDKConfig();
        config.customFaceConfig = CustomFaceConfig();
        config.generalConfig = GeneralConfig();

        TUIKit.init(this, 1400592485, config, NoticeShowCallBack { _ ->
        })
        // Uploads use 90-second connect and response timeouts over HTTPS and run resumable uploads
        // as up to three concurrent tasks.
        val configuration = Configuration.Builder()
            .connectTimeout(90)
            .useHttps(true)
            .useConcurrentResumeUpload(true)
            .concurrentTaskCount(3)
            .responseTimeout(90)
            .build()
        uploadManager = UploadManager(configuration)


        Bugly.init(applicationContext, "YOUR_BUGLY_APP_ID", true);
        initWebView()
    }
    private fun initWebView(){
        var map: HashMap<String, Any> =  HashMap<String, Any> ()
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        QbSdk.initTbsSettings(map);
    }
}
