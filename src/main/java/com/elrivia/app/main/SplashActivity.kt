/*
 * Routes a cold start. initView shows a YSXYDialog until it has been accepted once, then asks for
 * fine location. jumpActivity runs only once that permission is held. After 500 ms it picks the
 * destination from the stored token, the stored identity and, where needed, the IM login state,
 * then starts that screen and finishes the splash.
 */
package com.elrivia.app.main

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.elrivia.app.R
import com.elrivia.app.channel.ChannelActivity
import com.elrivia.app.doctor.DoctorActivity
import com.lxj.xpopup.XPopup
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.qcloud.tim.uikit.TUIKit
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack

class SplashActivity : BaseActivity()  {

    /**
     * Request code for the location permission, matched again in onRequestPermissionsResult.
     */
    private var location : Int = 0

    override fun layoutId(): Int {
        return R.layout.activity_splash
    }

    override fun initView() {
        // A splash that is not its task's root means the app is already running, so it closes
        // itself instead of restarting the flow.
        if (!isTaskRoot) {
            AppManager.getAppManager().finishActivity(this)
            return
        }
        // getBoolean returns false for a missing key, so the dialog appears until showYSXY's
        // onCommit stores true.
        if (!SPUtils.getInstance("ys").getBoolean("ys")){
            showYSXY()
        }else{
            requestPermissions()
        }
    }

    /**
     * If the permission is already held, routing starts at once; otherwise it waits for
     * onRequestPermissionsResult.
     */
    private fun requestPermissions() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                location
            )
        } else {
            jumpActivity()
        }
    }

    /**
     * A missing or empty token opens LoginActivity. Identity "3" opens ChannelActivity without
     * checking IM. For other identities, when IM is logged in, "1" opens MainActivity and "2"
     * opens DoctorActivity. While IM is logging in or logged out, loginIM is called and routes
     * when it finishes.
     */
    private fun jumpActivity() {
        // Handler() uses the calling thread's looper, the main thread here, so the runnable runs
        // on the UI thread.
        var handler = Handler()
        handler.postDelayed(Runnable {
            var token = SPUtils.getInstance().getString("token")
            if (token.isNullOrEmpty()) {
                var intent = Intent(this,LoginActivity::class.java)
                startActivity(intent)
                AppManager.getAppManager().finishActivity(this)
            }else{
                if ("3" == SPUtils.getInstance().getString("identity")) {
                    var intent = Intent(this,ChannelActivity::class.java)
                    startActivity(intent)
                    AppManager.getAppManager().finishActivity(this)
                } else {
                    when (V2TIMManager.getInstance().loginStatus) {
                        V2TIMManager.V2TIM_STATUS_LOGINED -> {
                            when (SPUtils.getInstance().getString("identity")) {
                                "1" -> {
                                    var intent = Intent(this,MainActivity::class.java)
                                    startActivity(intent)
                                    AppManager.getAppManager().finishActivity(this)
                                }
                                "2" -> {
                                    var intent = Intent(this,DoctorActivity::class.java)
                                    startActivity(intent)
                                    AppManager.getAppManager().finishActivity(this)
                                }
                            }
                        }
                        V2TIMManager.V2TIM_STATUS_LOGINING -> {
                            loginIM()
                        }
                        V2TIMManager.V2TIM_STATUS_LOGOUT -> {
                            loginIM()
                        }
                    }
                }
            }
        }, 500)
    }

    /**
     * Logs into IM with the stored account and signature. On success the identity chooses the
     * screen as in jumpActivity, except any identity other than "1" or "2" goes to
     * ChannelActivity. On error it returns to LoginActivity on the UI thread.
     */
    private fun loginIM(){
        TUIKit.login(
            SPUtils.getInstance().getString("imAccount"), SPUtils.getInstance().getString("imUsersig"), object : IUIKitCallBack {
                override fun onSuccess(data: Any?) {
                    when (SPUtils.getInstance().getString("identity")) {
                        "1" -> {
                            var intent = Intent(this@SplashActivity,MainActivity::class.java)
                            startActivity(intent)
                            AppManager.getAppManager().finishActivity(this@SplashActivity)
                        }
                        "2" -> {
                            var intent = Intent(this@SplashActivity,DoctorActivity::class.java)
                            startActivity(intent)
                            AppManager.getAppManager().finishActivity(this@SplashActivity)
                        }
                        else -> {
                            var intent = Intent(this@SplashActivity,ChannelActivity::class.java)
                            startActivity(intent)
                            AppManager.getAppManager().finishActivity(this@SplashActivity)
                        }
                    }
                }
                override fun onError(module: String, errCode: Int, errMsg: String) {
                    runOnUiThread {
                        startActivity(LoginActivity::class.java)
                        AppManager.getAppManager().finishActivity(this@SplashActivity)
                    }
                }
            })
    }

    /**
     * A denial shows only a toast, and the splash stays on screen without routing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == location) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                jumpActivity()
            } else {
                ToastUtils.showShort("请开启定位权限！")
            }
        }
    }

    /**
     * Cancel leaves the app through AppExit. Commit saves the flag so later launches skip the
     * dialog, then continues to the permission request.
     */
    private fun showYSXY(){
        XPopup.Builder(this).asCustom(YSXYDialog(this,object : YSXYDialog.OnClickListener {
            override fun onClose() {
                AppManager.getAppManager().AppExit(this@SplashActivity, false)
            }

            override fun onCommit() {
                SPUtils.getInstance("ys").put("ys", true)
                requestPermissions()
            }
        })).show()
    }

}
