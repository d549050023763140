/*
 * Settings screen that shows the signed-in user's phone number and the app version, and offers
 * log-out, password change, two text pages and an in-app update. On creation initView fetches the
 * user record and the latest version record, and the version result is cached in version. That
 * cached record sets the version label and decides what happens when the version row is tapped. An
 * update runs showVersion, then storage for the two storage permissions, then download. When
 * permission has to be requested, onRequestPermissionsResult resumes the same path, and the dialog
 * field carries the update dialog across that round trip so progress and dismissal reach it.
 */
package com.elrivia.app.mine

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Environment
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.azhon.appupdate.config.UpdateConfiguration
import com.azhon.appupdate.listener.OnDownloadListener
import com.azhon.appupdate.manager.DownloadManager
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.bean.Message
import com.caltezo.bean.UserInfo
import com.caltezo.dialog.UpdateDialog
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.utils.clickWithTrigger
import com.caltezo.view.BackTitleBarView
import com.elrivia.app.R
import com.elrivia.app.main.ForgetActivity
import com.elrivia.app.main.LoginActivity
import com.lxj.xpopup.XPopup
import io.reactivex.Observable
import java.io.File

class SettingActivity : BaseActivity() {
    /**
     * Request code sent with the storage permission request; onRequestPermissionsResult ignores
     * results that carry any other code.
     */
    private val WRITEANDREAD = 0x002
    /**
     * Stays null until the version request returns code "200", so a tap on the version row before
     * then is treated as already up to date.
     */
    private var version: Message? = null
    private var dialog: UpdateDialog? = null

    override fun layoutId(): Int {
        return R.layout.activity_setting
    }

    override fun initView() {
        findViewById<BackTitleBarView>(R.id.btbv).setBarTitle("设置").backImg.clickWithTrigger {
            AppManager.getAppManager().finishActivity(this)
        }
        userInfo()
        initVersion()
    }

    private fun userInfo() {
        // Looks the user up by the phone number stored under the "phone" key in SPUtils.
        val observable =
            RetrofitUtils.getInstance().searchDetailedByPhone(SPUtils.getInstance().getString("phone"))
        HttpUtils.initUtils().method(observable, object : ResultCallBack<HttpReslut<UserInfo>>() {
            override fun returnBody(result: HttpReslut<UserInfo>) {
                // Only the string code "200" counts as success; any other code shows the server
                // message as a toast.
                if ("200" == result.code) {
                    val data = result.data
                    findViewById<TextView>(R.id.tvPhone).text =
                        data.phone.toString()
                } else {
                    ToastUtils.showShort(result.msg)
                }
            }
        }, true)
    }

    override fun onClickListener() {
        super.onClickListener()
        findViewById<RelativeLayout>(R.id.rlOut).clickWithTrigger {
            // Closes every activity tracked by AppManager before opening the login screen.
            AppManager.getAppManager().finishAllActivity()
            startActivity(LoginActivity::class.java)
        }
        findViewById<TextView>(R.id.tvChangePwd).clickWithTrigger {
            startActivity(ForgetActivity::class.java)
        }
        findViewById<RelativeLayout>(R.id.llUser).clickWithTrigger {
            startActivity(YHXYActivity::class.java)
        }
        findViewById<RelativeLayout>(R.id.llYS).clickWithTrigger {
            startActivity(YSActivity::class.java)
        }
        findViewById<RelativeLayout>(R.id.llVersion).clickWithTrigger {
            // Shows the up-to-date toast when no version is cached, when the link is null or
            // empty, or when the version number equals the installed version name. For example, a
            // cached "2.1" with an installed "2.0" and a non-empty link opens the update dialog
            // instead.
            if (version?.versionLink.isNullOrEmpty() || version?.versionNumber == AppUtils.getAppVersionName()) {
                ToastUtils.showShort("当前已是最新版本")
            } else {
                showVersion()
            }
        }
        findViewById<RelativeLayout>(R.id.llName).clickWithTrigger {

        }
    }

    private fun initVersion() {
        val observable: Observable<HttpReslut<Message>> =
            RetrofitUtils.getInstance().version()
        HttpUtils.initUtils().method(observable, object : ResultCallBack<HttpReslut<Message>>() {

            override fun returnBody(result: HttpReslut<Message>) {
                if ("200" == result.code) {
                    val message = result.data
                    version = message
                    // Plain string inequality, so any differing text, e.g. "1.2" against "1.2.0",
                    // is shown as a new version.
                    if (AppUtils.getAppVersionName() != message.versionNumber) {
                        findViewById<TextView>(R.id.tvVersion).text =
                            "您有新版本 " + message.versionNumber
                        findViewById<TextView>(R.id.tvVersion).setTextColor(Color.parseColor("#ffffff"))
                        findViewById<TextView>(R.id.tvVersion).setBackgroundResource(R.drawable.shape_fd3130_fa6c2c_bg)
                    } else {
                        findViewById<TextView>(R.id.tvVersion).text = AppUtils.getAppVersionName()
                        findViewById<TextView>(R.id.tvVersion).setTextColor(Color.parseColor("#787878"))
                        findViewById<TextView>(R.id.tvVersion).setBackgroundColor(Color.parseColor("#ffffff"))
                    }
                } else {
                    ToastUtils.showShort(result.msg)
                }
            }
        }, false)
    }

    private fun showVersion() {
        // Null fields in the cached version fall back to empty text; the fourth argument is true
        // only when sout is exactly "1".
        dialog = UpdateDialog(this,
          version?.versionNumber?:"",  version?.updateInformation?:"", "1"==version?.sout,
            object : UpdateDialog.OnClickListener {
                override fun onUpData() {
                    // By the time onUpData runs the dialog field already holds this dialog, since
                    // the user can only press it after it is shown.
                    storage(dialog)
                }

                override fun onDismiss() {
                }
            })
        XPopup.Builder(this).asCustom(dialog).show()
    }

    /**
     * 权限申请
     */
    private fun storage(dialog: UpdateDialog?) {
        // Write and read access must both already be granted to go straight to the download;
        // otherwise the request is made and the flow continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        ) {
            dialog?.hintUpdata()
            download(dialog)
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                WRITEANDREAD
            )
        }
    }

    /**
     * 下载
     */
    private fun download(dialog: UpdateDialog?) {
        val manager = DownloadManager.getInstance(this)
        // The APK is saved as doctor.apk in a doctor folder at the root of external storage,
        // fetched from the cached versionLink.
        manager.setApkName("doctor.apk")
            .setDownloadPath(Environment.getExternalStorageDirectory().absolutePath + "/doctor")
            .setApkUrl(version?.versionLink)
            .setSmallIcon(R.mipmap.ic_launcher)
            .download()
        val configuration = UpdateConfiguration()
        configuration.setShowNotification(false)
        configuration.setShowBgdToast(false)
        configuration.setOnDownloadListener(object : OnDownloadListener {
            override fun start()  = Unit

            override fun downloading(max: Int, progress: Int) {
                // Converts progress to a whole percent by truncating: progress 999 of max 1000
                // gives 99.9, shown as 99.
                val curr = (progress / max.toDouble() * 100.0).toInt()
                dialog?.showProgress(curr)
            }

            // Completion, cancellation and error all just dismiss the dialog; no install step is
            // triggered from here.
            override fun done(apk: File?) {
                dialog?.dismiss()
            }

            override fun cancel() {
                dialog?.dismiss()
            }

            override fun error(e: Exception?) {
                dialog?.dismiss()
            }
        })
        manager.setConfiguration(configuration)
    }

    /**
     * 权限返回
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result, which is the write permission given the order in the
        // request, decides whether the download starts; it reuses the dialog field saved by
        // showVersion.
        if (requestCode == WRITEANDREAD) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dialog?.hintUpdata()
                download(dialog)
            } else {
                ToastUtils.showShort("请开启读写权限！")
            }
        }
    }

}
