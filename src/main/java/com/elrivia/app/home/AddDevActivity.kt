/*
 * Lets the user find nearby Bluetooth devices and bind a chosen one to their account over the
 * network. initView builds the list, registers the broadcast receiver and starts an LE scan. LE
 * scan results and classic ACTION_FOUND broadcasts each append to three parallel lists: deviceBt,
 * isBleList and bluetoothsList. Tapping a row stops the scan and, for rows flagged from their scan
 * record, opens a code dialog whose code goes to bindDev. A successful bind shows a dialog whose
 * return button closes the activity, and onDestroy undoes the scan and receiver registration.
 */
package com.elrivia.app.home

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.dialog.BindViewDialog
import com.caltezo.dialog.DevViewDialog
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.network.recyclerview.MultiLayoutRecyclerAdapter
import com.caltezo.network.recyclerview.MultiLayoutViewHolder
import com.caltezo.utils.clickWithTrigger
import com.caltezo.view.BackTitleBarView
import com.elrivia.app.R
import com.lxj.xpopup.XPopup
import kotlin.experimental.and
import kotlinx.android.synthetic.main.activity_add_dev.*

class AddDevActivity : BaseActivity() {

    // Message.what tag that the LE callback sets and the handler checks before adding a name to
    // the list.
    private val FIND_BLE_DEVICE = 2
    private lateinit var mBluetoothAdapter: BluetoothAdapter

    // True while an LE scan is running, so openBT knows whether the next call should stop or start
    // scanning.
    private var searchingFlagBLE: Boolean = false
    private lateinit var adapter: MultiLayoutRecyclerAdapter<String>
    // Row last tapped; -1 matches no row, so every row hides its ivSelect marker until a tap.
    private var selectPosition = -1
    // Row i of bluetoothsList, deviceBt and isBleList must all describe the same device, because
    // the item click reads deviceBt and isBleList by the clicked row's position.
    private val bluetoothsList = arrayListOf<String>()
    // Holds "true" or "false" per device; only "true" rows open the bind dialog.
    private val isBleList = arrayListOf<String>()
    private var device: BluetoothDevice? = null
    private val deviceBt = mutableListOf<BluetoothDevice>()
    private var frameAnimation: AnimationDrawable? = null
    private var isble: String? = null
    private var isBleSate = false

    override fun layoutId(): Int {
        return R.layout.activity_add_dev
    }

    override fun initView() {
        findViewById<BackTitleBarView>(R.id.btbv).setBarTitle("添加设备").clickWithTrigger {
            AppManager.getAppManager().finishActivity(this@AddDevActivity)
        }
        initAdapter()
        regesiterBroadcastReceiver()
        openBT()
    }

    override fun onClickListener() {
        super.onClickListener()
        ivAdd.clickWithTrigger {
            openBT()
        }
    }

    // Turns the adapter on if it is off, then flips the scan: from ivAdd, the first tap after the
    // automatic start stops the scan and the next restarts it.
    private fun openBT() {
        val mBluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        mBluetoothAdapter = mBluetoothManager.adapter
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "请开启蓝牙", Toast.LENGTH_SHORT).show()
            return
        }
        if (!mBluetoothAdapter.isEnabled) {
            mBluetoothAdapter.enable()
        }

        if (searchingFlagBLE) {
            stopScanBLE()
        } else {
            startScanBLE()
        }
    }

    private fun startScanBLE() {
        scanLeDevice(true)
        searchingFlagBLE = true
        startAnimation()
    }

    /**
     * 停止蓝牙搜索
     */
    private fun stopScanBLE() {
        scanLeDevice(false)
        searchingFlagBLE = false
        stopAnimation()
    }

    /**
     * 搜索BLE终端
     *
     * @param enable true：开始搜索  ；false：结束搜索
     */
    private fun scanLeDevice(enable: Boolean) {
        if (enable) {
            // The same mLeScanCallback instance is passed to stopLeScan, which is how the platform
            // matches the scan to stop.
            mBluetoothAdapter.startLeScan(mLeScanCallback)
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback)
        }

    }

    /**
     * 停止搜索动画
     */
    private fun stopAnimation() {
        frameAnimation?.stop()
    }

    /**
     * 创建搜索动画
     */
    private fun startAnimation() {

        frameAnimation = AnimationDrawable()
    }

    /**
     * 搜索到BLE终端服务的事件
     *
     * @param deviceName 设备名称
     */
    private fun addToList(deviceName: String) {
        bluetoothsList.add(deviceName)
        adapter.notifyDataSetChanged()
    }

    /**
     * 注册接收蓝牙广播的 receiver
     */
    private fun regesiterBroadcastReceiver() {
        val filter = IntentFilter()
        filter.addAction(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        registerReceiver(receiver, filter)
    }

    /**
     * 取消注册的 receiver
     */
    fun unregisterBroadcastReceiver() {
        unregisterReceiver(receiver)
    }

    private fun initAdapter() {
        rvDev.layoutManager = LinearLayoutManager(this)
        adapter = object : MultiLayoutRecyclerAdapter<String>(
            R.layout.blue_lv_item,
            this,
            bluetoothsList
        ) {
            override fun onBindBodyView(
                holder: MultiLayoutViewHolder?,
                data: String,
                realPosition: Int
            ) {
                holder?.setViewText(R.id.tvBluetooth, data)

                // Rows are recycled, so the marker is set explicitly in both branches; otherwise a
                // reused view could keep a stale VISIBLE.
                if (selectPosition == realPosition) {
                    holder?.getView<TextView?>(R.id.ivSelect)?.visibility = View.VISIBLE
                } else {
                    holder?.getView<TextView?>(R.id.ivSelect)?.visibility = View.INVISIBLE
                }
            }
        }

        rvDev.adapter = adapter

        adapter.setmAdapterItemClickListener(object :
            MultiLayoutRecyclerAdapter.AdapterItemClickListener<Any> {
            // Scanning stops first so the lists stop growing while the chosen device is bound.
            override fun adapterItemClick(listData: Any?, position: Int) {
                selectPosition = position
                stopScanBLE()
                device = deviceBt[position]
                isble = isBleList[position]
                /* 绑定 BLE 终端 */
                if (isble != null && isble == "true") {
                    showDev()
                }
            }
        })

    }

    private val mLeScanCallback: BluetoothAdapter.LeScanCallback =
        BluetoothAdapter.LeScanCallback { bluetoothDevice: BluetoothDevice, rssi: Int, scanRecord: ByteArray ->

            val name = bluetoothDevice.name
            val address = bluetoothDevice.address
            // Skips devices already listed, since LE scans report the same device repeatedly.
            if (deviceBt.contains(bluetoothDevice)) {
                return@LeScanCallback
            }
            // Unnamed devices or devices without an address are ignored and never enter any list.
            if (null != name && name.isNotEmpty() && null != address) {
                deviceBt.add(bluetoothDevice)
                var scanRecordHex = ""
                // Each byte is masked with 0xFF.toByte(), which is -1, so the byte is unchanged
                // and toInt sign-extends it; with no padding, 0x05 gives "5" and 0xA8 gives
                // "ffffffa8".
                for (b in scanRecord) {
                    val hexString = Integer.toHexString((b and 0xFF.toByte()).toInt())
                    scanRecordHex += hexString
                }
                // A device counts as a bind target only when this exact substring appears in the
                // concatenated hex of its scan record.
                isBleSate = scanRecordHex.contains("ffa8111021")
                isBleList.add(isBleSate.toString())
                // The name is added to bluetoothsList later on the handler's thread, so deviceBt
                // and isBleList can briefly be one entry ahead of the list the adapter shows.
                val message = Message.obtain()
                message.what = FIND_BLE_DEVICE
                message.obj = bluetoothDevice
                handler.sendMessage(message)
            }
        }

    // The no-argument Handler uses the looper of the thread that builds the activity, so addToList
    // and notifyDataSetChanged run there, not on the scan callback thread.
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == FIND_BLE_DEVICE) {
                val device = (msg.obj as BluetoothDevice)
                 addToList(device.name)
            }
        }
    }

    /**
     * 广播接收器
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only ACTION_FOUND is acted on; the other actions in the filter reach onReceive and
            // are ignored.
            if (BluetoothDevice.ACTION_FOUND == intent.action) {
                val device: BluetoothDevice = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // On API 18 and above, LE-only and unknown-type devices are dropped here,
                    // leaving them to the LE scan callback.
                    if (device.type != BluetoothDevice.DEVICE_TYPE_CLASSIC &&
                        device.type != BluetoothDevice.DEVICE_TYPE_DUAL
                    ) {
                        return
                    }
                }


                if (deviceBt.contains(device)) {
                    return
                }
                val name = device.name
                // Devices with no name are skipped, as in the LE scan. A classic device carries
                // no scan record, so it is never offered as a BLE terminal.
                if (name.isNullOrEmpty()) return
                // isBleList and bluetoothsList gain an entry before deviceBt, but all three grow
                // by one before onReceive returns.
                isBleList.add(false.toString())
                addToList(name)
                deviceBt.add(device)
            }
        }
    }

    /**
     * 显示连接的设备
     */
    private fun showDev() {
        XPopup.Builder(this@AddDevActivity)
            .asCustom(DevViewDialog(this@AddDevActivity,

                object : DevViewDialog.OnBindListener {
                    override fun onBind(code: String) {

                        bindDev(code)

                    }


                })).show()
    }

    private fun showBindSuccess() {
        XPopup.Builder(this@AddDevActivity).asCustom(BindViewDialog(this@AddDevActivity,

            object : BindViewDialog.OnBindListener {
                override fun onReturn() {
                    AppManager.getAppManager().finishActivity(this@AddDevActivity)
                }


            })).show()
    }

    /**
     * 绑定设备
     */
    private fun bindDev(doctorCode: String) {
        // With no device selected, name and address are sent as empty strings; the user id comes
        // from the stored "userId" preference.
        val observable =
            RetrofitUtils.getInstance().bindDev(
                doctorCode,
                device?.name ?: "",
                device?.address ?: "",
                SPUtils.getInstance().getString("userId")
            )

        val utils = HttpUtils.initUtils()
        utils.method(observable,
            object : ResultCallBack<HttpReslut<Any>>() {
                override fun returnBody(result: HttpReslut<Any>) {
                    // The result code is compared as the string "200"; any other code shows the
                    // server's message and leaves the activity open.
                    if ("200" == result.code) {
                        showBindSuccess()
                    } else {
                        ToastUtils.showShort(result.msg)
                    }

                }

            }, false
        )
    }

    // Stops the LE scan and unregisters the receiver that initView registered, so neither keeps
    // delivering results to a destroyed activity.
    override fun onDestroy() {
        super.onDestroy()
        stopScanBLE()
        unregisterBroadcastReceiver()
    }
}
