/*
 * Shows one device's header and its history records, and from there opens MonitorActivity or
 * downloads and replays a past record. initView reads the Dev and the optional BluetoothDevice
 * from the intent, styles the state label and builds the list adapter, and each onResume refetches
 * the records into mData and refreshes that adapter. The start button and each row's replay action
 * both go through isPermissions. With all four permissions held, the start path opens
 * MonitorActivity, while a row starts two downloads whose successes sumCount tallies in count
 * before it opens PlayHistoryActivity.
 */
package com.elrivia.app.home

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.bean.Dev
import com.caltezo.bean.DevHistory
import com.caltezo.bean.DevHistoryItem
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.network.recyclerview.MultiLayoutRecyclerAdapter
import com.caltezo.network.recyclerview.MultiLayoutViewHolder
import com.caltezo.utils.DialogUtils
import com.caltezo.utils.clickWithTrigger
import com.caltezo.view.BackTitleBarView
import com.caltezo.view.EmptyView
import com.elrivia.app.R
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.tencent.qcloud.tim.uikit.utils.FileUtil
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.FileCallBack
import io.reactivex.Observable
import java.io.File
import okhttp3.Call

class HistoryActivity : BaseActivity() {
    override fun layoutId() = R.layout.activity_history
    /**
     * Backing list for the adapter; initData clears and refills it in place rather than
     * reassigning it, then notifies the adapter that was built with it.
     */
    private var mData= arrayListOf<DevHistoryItem>()
    /**
     * lateinit, so initAdapter has to run before any initData callback touches it.
     */
    private lateinit var adapter:MultiLayoutRecyclerAdapter<DevHistoryItem>
    private var devId = ""
    /**
     * One popup is shared by both downloads of a row; either download's error dismisses it, and
     * sumCount dismisses it after both succeed.
     */
    private var asLoading: LoadingPopupView?=null
    /**
     * Number of downloads finished in the current pair; isPermissions resets it to 0 before
     * starting them, and only the value 2 opens playback.
     */
    private var count=0

    override fun initView() {
        findViewById<BackTitleBarView>(R.id.btbv).backImg.clickWithTrigger {
            AppManager.getAppManager().finishActivity(this)
        }

        // The caller must put a Dev under this class's name; a missing extra makes the cast of
        // null throw, so the screen cannot open without one.
        val dev = intent.getSerializableExtra(javaClass.name) as Dev
        devId = dev.id
        findViewById<TextView>(R.id.tvDevName).text = dev.equipmentName
        // A bound device gets the green label and circle, and any other gets the grey pair;
        // mReceiver reuses the same grey styling.
        if(dev.isBine){
            findViewById<TextView>(R.id.tvDevState).setBackgroundResource(R.drawable.shape_dev_z_bg)
            findViewById<TextView>(R.id.tvDevState).setTextColor(Color.parseColor("#25D276"))

            val drawable: Drawable = resources.getDrawable(R.drawable.shape_cir_z_bg)
            /// 这一步必须要做,否则不会显示.
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            findViewById<TextView>(R.id.tvDevState).setCompoundDrawables(drawable, null, null, null)
        }else{
            findViewById<TextView>(R.id.tvDevState).setBackgroundResource(R.drawable.shape_dev_l_bg)
            findViewById<TextView>(R.id.tvDevState).setTextColor(Color.parseColor("#999999"))

            val drawable: Drawable = resources.getDrawable(R.drawable.shape_cir_l_bg)
            /// 这一步必须要做,否则不会显示.
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            findViewById<TextView>(R.id.tvDevState).setCompoundDrawables(drawable, null, null, null)
        }

        // Only a device passed as "devInfo" (or one later matched by mReceiver) makes the start
        // button proceed; without it the button shows the offline toast.
        var  searchDev= intent.getParcelableExtra<BluetoothDevice>("devInfo")
        if(searchDev!=null){
            this@HistoryActivity.searchDevice=searchDev
        }

        initAdapter()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, so records changed on another screen show up
        // without a restart.
        initData()
    }

    private fun initData() {
        // Records are requested for this device and the phone number saved in SPUtils under
        // "phone".
        val observable: Observable<HttpReslut<DevHistory>> =
            RetrofitUtils.getInstance().devHistory(devId, SPUtils.getInstance().getString("phone"))
        HttpUtils.initUtils().method(
            observable,
            object : ResultCallBack<HttpReslut<DevHistory>>() {
                override fun returnBody(result: HttpReslut<DevHistory>) {
                    // Only code "200" updates the screen; any other result leaves the previous
                    // rows and label as they were.
                    if ("200" == result.code) {
                        val data = result.data

                            findViewById<TextView>(R.id.tvAddMonth).visibility= View.VISIBLE

                        // With no production time, only the background changes and the label keeps
                        // its earlier text, which is what isPermissions later sends as "date".
                        if(data.perproductionTime.isNullOrEmpty()){
                            findViewById<TextView>(R.id.tvAddMonth).setBackgroundResource(R.drawable.shape_line_20_bg)
                        }else{
                            findViewById<TextView>(R.id.tvAddMonth).setBackgroundColor(Color.parseColor("#ffffff"))
                            findViewById<TextView>(R.id.tvAddMonth).text=data.perproductionTime
                        }
                        val history = data.historyRecord
                        // A non-empty history replaces the rows. An empty or null history clears
                        // them and shows the empty view.
                        if (!history.isNullOrEmpty()) {
                            mData.clear()
                            mData.addAll(history)
                            adapter.notifyDataSetChanged()

                            findViewById<EmptyView>(R.id.vEmpty).visibility= View.GONE
                        }else{
                            mData.clear()
                            adapter.notifyDataSetChanged()
                            findViewById<EmptyView>(R.id.vEmpty).visibility= View.VISIBLE
                        }
                    }
                }
            },
            true
        )
    }

    override fun onClickListener() {
        super.onClickListener()
        // Requires a found device before checking permissions; isPermissions(null) picks the
        // monitoring path rather than a download.
        findViewById<TextView>(R.id.tvStartDev).clickWithTrigger {
            if(searchDevice==null){
                ToastUtils.showShort("当前设备不在线")
            }else{
                this@HistoryActivity.isPermissions(null)
            }
        }
    }

    private fun initAdapter() {
        adapter= object:MultiLayoutRecyclerAdapter<DevHistoryItem>(
            R.layout.item_dev_history,
            this@HistoryActivity,
            mData
        ) {
            override fun onBindBodyView(
                holder: MultiLayoutViewHolder,
                data: DevHistoryItem,
                realPosition: Int
            ) {
                holder.setViewText(R.id.tvTime,data.date)
                // The status cell reads the fixed "查看" when a test result exists, otherwise
                // typeDetail, or "无" if that is null too.
                if(data.testResult.isNullOrEmpty()){
                    holder.setViewText(R.id.tvLook,data.typeDetail?:"无")
                }else{
                    holder.setViewText(R.id.tvLook,"查看")
                }
                // detectionTime is converted to a Long and shown as seconds, for example 65
                // becomes "00：1：5".
                holder.setViewText(R.id.tvLong,formatTime(data.detectionTime.toLong()))

                // The dialog shows testResult even when it is empty, since this click is not gated
                // on the text above.
                holder.getView<View>(R.id.llResult).clickWithTrigger {
                    DialogUtils.initDialog(this@HistoryActivity)
                        .builder(data.testResult)
                        .btBackground(R.drawable.shape_login_bt_bg)
                        .btColor("#ffffff")
                        .showDialog("我知道了")
                }
                holder.getView<View>(R.id.tvLookInfo).clickWithTrigger {
                    // Replay needs both download links and both paths; any one null or empty stops
                    // it here, so the download methods only see non-empty links from this path.
                    if(data.farpathDownloadLink.isNullOrEmpty()||data.fhrPath.isNullOrEmpty()||
                        (data.audiopathDowloadLink.isNullOrEmpty())||data.audioPath.isNullOrEmpty()){
                        ToastUtils.showShort("历史数据资源错误")
                    }else{
                        isPermissions(data)
                    }
                }

            }
        }
        val layoutManager = LinearLayoutManager(this@HistoryActivity)
        findViewById<RecyclerView>(R.id.rvHistory).setLayoutManager(layoutManager)
        findViewById<RecyclerView>(R.id.rvHistory).setAdapter(adapter)
    }

    /**
     * Request code for the permission prompt, matched again in onRequestPermissionsResult; it
     * stays 0.
     */
    private var readOrWrite = 0

    // 一次性申请权限
    internal fun isPermissions(data: DevHistoryItem?) {
        val permissionWrite = ContextCompat.checkSelfPermission(
            this@HistoryActivity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val permissionRead = ContextCompat.checkSelfPermission(
            this@HistoryActivity,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        val permissionLocation = ContextCompat.checkSelfPermission(
            this@HistoryActivity,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val permissionCamera = ContextCompat.checkSelfPermission(
            this@HistoryActivity,
            Manifest.permission.CAMERA
        )


        // All four must be granted; if any is missing, none of the actions run and the user has to
        // tap again after the prompt.
        if (permissionWrite == PackageManager.PERMISSION_GRANTED
            && permissionRead == PackageManager.PERMISSION_GRANTED
            && permissionLocation == PackageManager.PERMISSION_GRANTED && permissionCamera == PackageManager.PERMISSION_GRANTED
        ) {
            if (data==null){
                val intent = Intent(this@HistoryActivity, MonitorActivity::class.java)
                intent.putExtra( "devId",devId)
                // Whatever tvAddMonth currently shows is passed on, including layout text when the
                // server sent no production time.
                intent.putExtra( "date",findViewById<TextView>(R.id.tvAddMonth).text.toString())
                intent.putExtra( BluetoothDevice.EXTRA_DEVICE, this@HistoryActivity.searchDevice)
                intent.putExtra( "device_type", "ble")
                startActivity(intent)
            }else{
                asLoading = XPopup.Builder(this@HistoryActivity).asLoading("下载文件中，请稍等...")
                asLoading?.show()

                // Resetting before the pair starts keeps an earlier run's tally from reaching 2
                // early; the two downloads may finish in either order.
                count=0
                downLoadJson(data.farpathDownloadLink, data.fhrPath)
                downLoadMp3(data.audiopathDowloadLink, data.audioPath)
            }

        } else {
            ActivityCompat.requestPermissions(
                this@HistoryActivity,
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CAMERA
                ),// String类型数组
                readOrWrite
            )
        }
    }

    /**
     * Set from the intent in initView or by mReceiver on an address match; null means the device
     * is treated as offline.
     */
    private var searchDevice: BluetoothDevice? = null
    private var mBluetoothAdapter: BluetoothAdapter? = null

    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent?.action

                if (action.isNullOrEmpty()) {
                    return
                }

                // A found device counts as this one only when its address equals the text shown in
                // tvDevName, which initView filled from equipmentName.
                if (BluetoothDevice.ACTION_FOUND == action) {
                // 获取到蓝牙设备
                val device = intent!!.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                if (device!!.address == findViewById<TextView>(R.id.tvDevName).text.toString()) {
                    // Discovery stops on the first match, so later broadcasts do not overwrite
                    // searchDevice.
                    scanLeDevice(false)
                    searchDevice = device

                } else {
                    // Every found device that does not match greys the state label again, even if
                    // the label was green from initView.
                    findViewById<TextView>(R.id.tvDevState).setBackgroundResource(R.drawable.shape_dev_l_bg)
                    findViewById<TextView>(R.id.tvDevState).setTextColor(Color.parseColor("#999999"))
                    val drawable: Drawable = resources.getDrawable(R.drawable.shape_cir_l_bg)
                    /// 这一步必须要做,否则不会显示.
                    drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                    findViewById<TextView>(R.id.tvDevState).setCompoundDrawables(drawable, null, null, null)
                }

            } else if ((BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action)) {
                // 表示扫描结束
            }
        }
    }

    /**
     * Every unit here is a multiple of 1, so the input is in seconds. For example, 3725 gives
     * hour 1, minute 2, second 5, printed as "1：2：5" with full-width colons. Whole days are
     * subtracted before the hour is taken and are not printed, so 90000 gives "1：00：". A zero
     * seconds part adds nothing.
     */
    internal fun formatTime(seconds: Long): String {
        val ss = 1
        val mi = (ss * 60).toLong()
        val hh = mi * 60
        val dd = hh * 24
        // Units are built up in seconds: 60 per minute, 3600 per hour, 86400 per day, and each
        // part is the remainder after the larger units are taken out.
        val day = seconds / dd
        val hour = (seconds - day * dd) / hh
        val minute = (seconds - day * dd - hour * hh) / mi
        val second = (seconds - day * dd - hour * hh - minute * mi) / ss
        val sb = StringBuffer()
        // Hour and minute get no zero padding when positive, so 5 minutes prints "5：" and not
        // "05：".
        if (hour > 0) {
            sb.append("$hour：")
        } else {
            sb.append("00：")
        }
        if (minute > 0) {
            sb.append("$minute：")
        } else {
            sb.append("00：")
        }
        if (second > 0) {
            sb.append(second.toString())
        }
        return sb.toString()
    }

    private fun scanLeDevice(enable: Boolean) {
        // With a null adapter both branches do nothing, so calling this from onPause or the
        // receiver is harmless when Bluetooth was never set up.
        if (enable) {
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter!!.startDiscovery()
            }

        } else {
            if (mBluetoothAdapter != null) {
                //扫描结束
                mBluetoothAdapter!!.cancelDiscovery()
            }
        }
    }


    // AUDIO
    private fun downLoadMp3(mp3Url: String?, urlName: String?) {
        if (TextUtils.isEmpty(mp3Url)) {
            return
        }
        val call = OkHttpUtils.get().url(mp3Url)
            .build()
        // The audio is always written as user.mp3 under the external storage "doctor" folder,
        // replacing the file from any earlier replay.
        call.execute(object : FileCallBack(
            Environment.getExternalStorageDirectory().absolutePath + "/doctor", "user.mp3"

        ) {

            override fun inProgress(progress: Float, total: Long, id: Int) {
                super.inProgress(progress, total, id)

            }

            // An error leaves count short of 2, so PlayHistoryActivity is not opened for this
            // pair.
            override fun onError(call: Call?, e: java.lang.Exception?, id: Int) {
                ToastUtils.showShort("下载失败")
                asLoading?.dismiss()
            }

            override fun onResponse(response: File?, id: Int) {
                sumCount()
            }

        })
    }

    private fun downLoadJson(jsonUrl: String?, urlName: String?) {
        if (TextUtils.isEmpty(jsonUrl)) {
            return
        }
        val destDir = Environment.getExternalStorageDirectory().absolutePath + "/doctor"
        // Checks that fhrPath stays inside the download folder before the download can write with
        // that name.
        if (!isInsideDir(File(destDir), urlName)) {
            ToastUtils.showShort("下载失败")
            asLoading?.dismiss()
            return
        }
        val call = OkHttpUtils.get().url(jsonUrl)
            .build()
        call.execute(object : FileCallBack(
            destDir, urlName

        ) {

            override fun onError(call: Call?, e: Exception?, id: Int) {
                ToastUtils.showShort("下载失败")
                asLoading?.dismiss()
            }

            override fun inProgress(progress: Float, total: Long, id: Int) {
                super.inProgress(progress, total, id)

            }

            // The downloaded file is handed to FileUtil.fhrJsonToByte together with the fixed
            // user.fhr target in the same folder before this download is counted.
            override fun onResponse(response: File, id: Int) {
                FileUtil.fhrJsonToByte(
                    File(
                        Environment.getExternalStorageDirectory().absolutePath + "/doctor",
                        "user.fhr"
                    ), response
                )
                sumCount()
            }
        })
    }

    private fun isInsideDir(dir: File, name: String?): Boolean {
        // A null or empty name gets no resolved path and is rejected.
        if (name.isNullOrEmpty()) {
            return false
        }
        val base = dir.canonicalPath
        val target = File(dir, name).canonicalPath
        // Adding the separator means a sibling such as "doctor2" cannot pass as inside "doctor".
        // With dir /sdcard/doctor, "a.json" gives /sdcard/doctor/a.json and passes, while "../x"
        // resolves to /sdcard/x and fails.
        return target.startsWith(base + File.separator)
    }

    private fun sumCount() {
        count++

        if (count == 2) {
            asLoading?.dismiss()
            ToastUtils.showShort("下载完成")
            startActivity(Intent(this@HistoryActivity, PlayHistoryActivity::class.java))
        }
    }
    override fun onPause() {
        super.onPause()
        // Stops any Bluetooth discovery while the screen is not in front.
        scanLeDevice(false)
    }
    // 动态申请权限回调
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // Only the first result, for WRITE_EXTERNAL_STORAGE, is checked here; none (an
            // interrupted request) counts as a refusal. It just prompts a retry.
            readOrWrite -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The original tap is not repeated here, so the user has to press start or the row
                // again.
                ToastUtils.showShort("权限已开启,请重试...")

            } else {
                ToastUtils.showShort("请开启权限，谢谢配合！")
            }
        }
    }

}
