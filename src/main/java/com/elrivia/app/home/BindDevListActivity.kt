/*
 * Loads the signed-in user's device list from the server and shows it as rows whose status turns
 * green once a Bluetooth LE scan sees their MAC address. The scan starts only after a non-empty
 * list arrives. Each new named device found by the scan callback is posted to a main-thread
 * handler, which marks matching rows and remembers the device in bluetoothsList. Tapping a marked
 * row looks up that remembered device and, once permissions are granted, opens MonitorActivity
 * with it. The add button goes through the same permission check before opening AddDevActivity.
 */
package com.elrivia.app.home

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothAdapter.LeScanCallback
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.bean.Dev
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.network.recyclerview.MultiLayoutRecyclerAdapter
import com.caltezo.network.recyclerview.MultiLayoutRecyclerAdapter.AdapterItemClickListener
import com.caltezo.network.recyclerview.MultiLayoutViewHolder
import com.caltezo.utils.clickWithTrigger
import com.elrivia.app.App
import com.elrivia.app.R
import kotlinx.android.synthetic.main.activity_bind_dev_list.*
import kotlin.experimental.and

class BindDevListActivity : BaseActivity() {
    /**
     * Rows from the server; initData refills this same list in place, and addToList flips each
     * row's isBine flag when its MAC is seen.
     */
    private var mData = ArrayList<Dev>()
    private lateinit var adapter: MultiLayoutRecyclerAdapter<Dev>
    /**
     * Message code the scan callback uses to hand a found device to the handler.
     */
    private val FIND_BLE_DEVICE = 0X02
    private var searchingFlagBLE = false
    private var isBleSate = false
    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * Every device the handler received, including ones matching no row; the row click searches it
     * by address.
     */
    private val bluetoothsList = arrayListOf<BluetoothDevice>()
    /**
     * Devices already forwarded by the scan callback, so each device reaches the handler at most
     * once while this screen lives.
     */
    private val deviceBt = mutableListOf<BluetoothDevice>()
    /**
     * Request code for the permission request, matched again in onRequestPermissionsResult.
     */
    private var readOrWrite = 0
    /**
     * Set by a row tap and read by isPermissions(1) to pass the device to MonitorActivity.
     */
    private var device: BluetoothDevice? = null

    override fun layoutId(): Int {
        return R.layout.activity_bind_dev_list
    }

    override fun initView() {
        btbv.setBarTitle("我的设备").backImg.clickWithTrigger {
            AppManager.getAppManager().finishActivity(this)
        }
        // The fetch runs before the adapter is created.
        initData()
        initAdapter()
    }

    override fun onClickListener() {
        super.onClickListener()
        tvAdd.clickWithTrigger {
            isPermissions(0)
        }
    }

    private fun initAdapter() {
        rvDev.layoutManager = LinearLayoutManager(this)
        adapter =
            object : MultiLayoutRecyclerAdapter<Dev>(R.layout.item_dev, this@BindDevListActivity, mData) {
                override fun onBindBodyView(holder: MultiLayoutViewHolder?, data: Dev, realPosition: Int) {
                    holder?.setViewText(R.id.tvName, data.equipmentName)
                    val view = holder?.getView(R.id.tvStatus) as TextView?
                    if (data.isBine) {
                        view?.setBackgroundResource(R.drawable.shape_dev_z_bg)
                        view?.setTextColor(Color.parseColor("#25D276"))

                        val drawable = resources.getDrawable(R.drawable.shape_cir_z_bg)
                        // 设置一下边界，否则看不到图片
                        drawable.setBounds(
                            0,
                            0, drawable.minimumWidth, drawable.minimumHeight
                        )
                        view?.setCompoundDrawables(drawable, null, null, null)
                    } else {
                        view?.setBackgroundResource(R.drawable.shape_dev_l_bg)
                        view?.setTextColor(Color.parseColor("#999999"))
                        val drawable = resources.getDrawable(R.drawable.shape_cir_l_bg)
                        // 设置一下边界，否则看不到图片
                        drawable.setBounds(
                            0,
                            0, drawable.minimumWidth, drawable.minimumHeight
                        )
                        view?.setCompoundDrawables(drawable, null, null, null)
                    }
                }
            }
        rvDev.adapter = adapter
        // The position indexes mData directly. device is reset first so a previous tap's device is
        // never reused, and it is only set when the row's MAC was scanned and the row is marked.
        adapter.setmAdapterItemClickListener(object : AdapterItemClickListener<Any?> {
            override fun adapterItemClick(o: Any?, position: Int) {
                val dev = mData[position]
                device = null
                for (bluetoothDevice: BluetoothDevice in bluetoothsList) {
                    if (bluetoothDevice.address == dev.mac) {
                        if (dev.isBine) {
                            device = bluetoothDevice
                            break
                        }
                    }
                }
                // Tapping a row that was not found in the scan does nothing.
                device?.let {
                    isPermissions(1)
                }
            }
        })
    }

    /**
     * If there is no adapter, a toast is shown and no scan starts. A disabled adapter is asked to
     * enable, and the scan is started at once without waiting for it to turn on.
     */
    private fun openBT() {
        val manager = this.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        mBluetoothAdapter = manager.adapter
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "请开启蓝牙", Toast.LENGTH_SHORT).show()
            return
        }
        // 判断是否打开蓝牙
        if (!mBluetoothAdapter!!.isEnabled) {
            mBluetoothAdapter!!.enable()
        }
        startScanBLE()
    }

    private fun startScanBLE() {
        scanLeDevice(true)
        // The scan stops after 120000 ms (2 minutes), or when this screen is closed first.
        App.mHandler.postDelayed({
            scanLeDevice(false)
        }, 120000)
        searchingFlagBLE = true
    }

    /**
     * The same callback object must be passed to start and stop so that stopLeScan ends the scan
     * that startLeScan began.
     */
    private fun scanLeDevice(enable: Boolean) {
        if (enable) {
            mBluetoothAdapter?.startLeScan(mLeScanCallback)
        } else {
            mBluetoothAdapter?.stopLeScan(mLeScanCallback)
        }
    }

    private val mLeScanCallback = object : LeScanCallback {
        override fun onLeScan(bluetoothDevice: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
            // UI work is not done here; found devices are posted to the handler instead.
            val name = bluetoothDevice.name
            val address = bluetoothDevice.address
            if (deviceBt.contains(bluetoothDevice)) return

            // Devices with no name or address are not recorded in deviceBt, so a later report with
            // a name can still be accepted.
            if (name != null && name.isNotEmpty() && address != null) {
                deviceBt.add(bluetoothDevice)
                var scanRecordHex = ""
                // Each byte of the advertising record is appended as hex, and isBleSate records
                // whether the fixed marker string appears anywhere in the result.
                for (byte in scanRecord) {
                    val hexString = Integer.toHexString((byte and 0xFF.toByte()).toInt())
                    scanRecordHex += hexString
                }
                if (scanRecordHex.contains("ffa8111021")) {
                    isBleSate = true
                } else {
                    isBleSate = false
                }
                // Message.obtain takes a message from the shared pool instead of allocating one.
                val message = Message.obtain()
                message.what = FIND_BLE_DEVICE
                message.obj = bluetoothDevice
                handler.sendMessage(message)
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == FIND_BLE_DEVICE) {
                val mDevice: BluetoothDevice = msg.obj as BluetoothDevice
                addToList(mDevice)
            }
        }
    }

    /**
     * Marks at most the first row whose MAC equals the device address, toggles between the empty
     * view and the list, then records the device. For example, with rows for A and B, finding A
     * turns row A green and bluetoothsList becomes [A]; finding C changes no row and the list
     * becomes [A, C].
     */
    private fun addToList(mDevice: BluetoothDevice) {
        for (dev in mData) {
            if (dev.mac == mDevice.address) {
                dev.isBine = true
                break
            }
        }

        if (mData.isNotEmpty()) {
            vEmpty.visibility = View.GONE
            rvDev.visibility = View.VISIBLE
        } else {
            vEmpty.visibility = View.VISIBLE
            rvDev.visibility = View.GONE
        }

        bluetoothsList.add(mDevice)
        adapter.notifyDataSetChanged()
    }


    private fun initData() {
        // The user id is read from SPUtils and sent with the request.
        val bindDev = RetrofitUtils.getInstance().devList(SPUtils.getInstance().getString("userId"))
        HttpUtils.initUtils().method(bindDev, object : ResultCallBack<HttpReslut<List<Dev>>>() {
            @SuppressLint("SetTextI18n")
            override fun returnBody(httpReslut: HttpReslut<List<Dev>>) {
                // The server code is compared as the string "200"; any other code shows the
                // server's message.
                if ("200" == httpReslut.code) {
                    if (httpReslut.data.isNullOrEmpty()) {
                        vEmpty.visibility = View.VISIBLE
                    } else {
                        vEmpty.visibility = View.GONE
                        mData.clear()
                        mData.addAll(httpReslut.data)
                        // The scan is started only when the list has rows, so an empty account
                        // never scans.
                        openBT()
                        adapter.notifyDataSetChanged()
                        tvCount.text="${mData.size}"
                    }
                } else {
                    ToastUtils.showShort(httpReslut.msg)
                }
            }
        }, false, false)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only requests made with readOrWrite are handled here.
        if (requestCode == readOrWrite) {  //判断请求code
            // Every requested permission must be granted. The action is not resumed, so the user
            // must tap again.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {  //权限已申请
                ToastUtils.showShort("权限已开启,请重试...")
            } else
                ToastUtils.showShort("请开启存储权限，谢谢配合！")
        }
    }

    /**
     * If any of the four permissions is missing, all four are requested and the action waits for
     * the user to tap again. Otherwise intType 0 opens AddDevActivity, and any other value opens
     * MonitorActivity with the tapped device under BluetoothDevice.EXTRA_DEVICE and "device_type"
     * set to "ble".
     */
    private fun isPermissions(intType: Int) {
        //判断是否已获得权限
        if ((ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
                    ) || (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
                    ) || (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
                    ) || (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
                    )
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CAMERA
                ), readOrWrite
            )
        } else {
            //有权限,进行下一步操作
            if (intType == 0) {
                startActivity(Intent(this, AddDevActivity::class.java))
            } else {
                val intent = Intent(this, MonitorActivity::class.java)
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                intent.putExtra("device_type", "ble")
                startActivity(intent)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the scan when the screen is destroyed, using the same callback that started it.
        scanLeDevice(false)
    }
}
