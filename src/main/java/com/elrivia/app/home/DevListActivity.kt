/*
 * Lists the devices the server says are bound to the current user and marks the ones that
 * Bluetooth discovery finds nearby. initView builds the adapter over mData and calls openBT, which
 * registers mReceiver for ACTION_FOUND and turns Bluetooth on. Each onResume reloads the list
 * through initData, which starts discovery when the list is non-empty. Each found device goes
 * through addToList, which flags the Dev with the same MAC and keeps the BluetoothDevice so a row
 * click can hand both to HistoryActivity. onPause cancels discovery, onDestroy unregisters the
 * receiver, and tvAdd opens AddDevActivity after a permission check.
 */
package com.elrivia.app.home

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import com.caltezo.network.recyclerview.MultiLayoutViewHolder
import com.caltezo.utils.clickWithTrigger
import com.caltezo.view.BackTitleBarView
import com.caltezo.view.EmptyView
import com.elrivia.app.R

/**
 *  描述：    蓝牙设备绑定列表
 */
class DevListActivity : BaseActivity() {
    /**
     * Null when the system has no Bluetooth adapter; in that case no receiver is registered and
     * the safe calls in scanLeDevice do nothing.
     */
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private lateinit var adapter: MultiLayoutRecyclerAdapter<Dev>
    /**
     * Devices seen during discovery, kept at most once per address and searched by MAC when a row
     * is clicked.
     */
    private val bluetoothsList = arrayListOf<BluetoothDevice>()
    /**
     * Backs the adapter; initData refills it in place with clear and addAll, and row clicks index
     * into it by position.
     */
    private var mData = arrayListOf<Dev>()
    /**
     * Request code 0, matched again in onRequestPermissionsResult.
     */
    private var readOrWrite = 0

    override fun layoutId(): Int {
        return R.layout.activity_dev_list
    }

    override fun initView() {
        findViewById<BackTitleBarView>(R.id.btbv).setBarTitle("设备管理").backImg.clickWithTrigger {
            AppManager.getAppManager().finishActivity(this)
        }

        initAdapter()
        openBT()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, for example after AddDevActivity, so the list, the
        // count and the scan are renewed.
        initData()
    }

    override fun onClickListener() {
        super.onClickListener()
        findViewById<TextView>(R.id.tvAdd).clickWithTrigger {
            isPermissions()
        }
    }

    private fun isPermissions() {
        //检查权限
        if (ContextCompat.checkSelfPermission(
                this@DevListActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(
                this@DevListActivity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(
                this@DevListActivity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(
                this@DevListActivity,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startActivity(Intent(this@DevListActivity, AddDevActivity::class.java))
        } else {
            ActivityCompat.requestPermissions(
                this@DevListActivity, arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CAMERA
                ),
                readOrWrite
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == readOrWrite) {
            // Needs a non-empty result with every entry granted; an empty array, as from a
            // cancelled dialog, shows the second toast. Neither branch opens AddDevActivity.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                ToastUtils.showShort("权限已开启,请重试...")
            } else {
                ToastUtils.showShort("请开启存储权限，谢谢配合！")
            }
        }
    }

    private fun initAdapter() {
        findViewById<RecyclerView>(R.id.rvDev).layoutManager = LinearLayoutManager(this)
        adapter = object :
            MultiLayoutRecyclerAdapter<Dev>(R.layout.item_dev, this, mData) {
            // Each row shows the device name and a status badge: green background, text and dot
            // when isBine is true, grey otherwise. addToList sets isBine to true when discovery
            // finds the matching MAC.
            override fun onBindBodyView(holder: MultiLayoutViewHolder?, data: Dev, realPosition: Int) {
                holder?.setViewText(R.id.tvName, data.equipmentName)
                val tvStatus = holder?.getView(R.id.tvStatus) as TextView?
                if (data.isBine) {
                    tvStatus?.setBackgroundResource(R.drawable.shape_dev_z_bg)
                    tvStatus?.setTextColor(Color.parseColor("#25D276"))
                    val drawable =
                        resources.getDrawable(R.drawable.shape_cir_z_bg)
                    // setCompoundDrawables draws with the drawable's own bounds, so they are set
                    // to its minimum size first; without this the dot would not show.
                    drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                    tvStatus?.setCompoundDrawables(drawable, null, null, null)
                } else {
                    tvStatus?.setBackgroundResource(R.drawable.shape_dev_l_bg)
                    tvStatus?.setTextColor(Color.parseColor("#999999"))
                    val drawable =
                        resources.getDrawable(R.drawable.shape_cir_l_bg)
                    drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                    tvStatus?.setCompoundDrawables(drawable, null, null, null)
                }
            }
        }

        findViewById<RecyclerView>(R.id.rvDev).adapter = adapter
        adapter.setmAdapterItemClickListener(object : MultiLayoutRecyclerAdapter.AdapterItemClickListener<Any> {
            override fun adapterItemClick(item: Any?, position: Int) {
                // The Dev is taken from mData by position and passed under HistoryActivity's class
                // name as the key. The "devInfo" extra is added only if a discovered device has
                // the same MAC, so HistoryActivity may receive none.
                val dev = mData[position]
                val intent = Intent(this@DevListActivity, HistoryActivity::class.java)
                intent.putExtra(HistoryActivity::class.java.name, dev)
                for (device in bluetoothsList) {
                    if (device.address == dev.mac) {
                        intent.putExtra("devInfo", device)
                        break
                    }
                }
                startActivity(intent)
            }

        })
    }

    /**
     * 打开设置蓝牙设备
     */
    private fun openBT() {
        var bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        mBluetoothAdapter = bluetoothManager.adapter
        // Returning here skips registering mReceiver, which is why onDestroy checks the adapter
        // before unregistering.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "请开启蓝牙", Toast.LENGTH_SHORT).show()
            return
        }

        // The receiver is registered here, but discovery itself starts later, in initData.
        registerReceiver(mReceiver, IntentFilter(BluetoothDevice.ACTION_FOUND))

        // Turns Bluetooth on directly, without a user prompt, when it is off.
        if (!mBluetoothAdapter!!.isEnabled) {
            mBluetoothAdapter!!.enable()
        }
    }

    /**
     * 扫描
     */
    private fun scanLeDevice(enable: Boolean) {
        // Results come back as ACTION_FOUND broadcasts handled by mReceiver.
        if (enable) {
            mBluetoothAdapter?.startDiscovery()
        } else {
            mBluetoothAdapter?.cancelDiscovery()
        }
    }

    /**
     * 添加至列表
     */
    private fun addToList(mDevice: BluetoothDevice) {
        // Example: mData holds A with mac 11 and B with mac 22; discovery finds 22, so B.isBine
        // becomes true and B's badge turns green after notifyDataSetChanged.
        for (dev in mData) {
            if (dev.mac == mDevice.address) {
                dev.isBine = true
                break
            }
        }
        // The same device can be reported several times in one discovery run, so it is added only
        // if no stored device has that address.
        val device = bluetoothsList.firstOrNull {
            it.address == mDevice.address
        }
        if (device == null) {
            bluetoothsList.add(mDevice)
        }

        adapter.notifyDataSetChanged()
    }


    /**
     * 查询设备列表
     */
    private fun initData() {
        // The user id is read from shared preferences under "userId".
        var bindDev =
            RetrofitUtils.getInstance().devList(
                SPUtils.getInstance().getString("userId")
            )
        HttpUtils.initUtils().method(bindDev, object : ResultCallBack<HttpReslut<List<Dev>>>() {
            override fun returnBody(result: HttpReslut<List<Dev>>) {
                // The code is compared as the string "200"; any other code shows the server's msg.
                if ("200" == result.code) {
                    if (!result.data.isNullOrEmpty()) {
                        findViewById<EmptyView>(R.id.vEmpty).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.rvDev).visibility = View.VISIBLE
                        mData.clear()
                        mData.addAll(result.data)
                        // tvCount shows the number of bound devices returned.
                        findViewById<TextView>(R.id.tvCount).text = mData.size.toString()
                        // Discovery starts only when there are bound devices to match against; an
                        // empty result shows the empty view and no scan is started.
                        scanLeDevice(true)
                        adapter.notifyDataSetChanged()
                    } else {
                        findViewById<EmptyView>(R.id.vEmpty).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.rvDev).visibility = View.GONE
                    }
                } else {
                    ToastUtils.showShort(result.msg)
                }
            }

        }, false)
    }


    /**
     * 发现蓝牙设备广播
     */
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            // When discovery finds a device
            if (!action.isNullOrEmpty()) {
                if (action == BluetoothDevice.ACTION_FOUND) {
                    // Get the BluetoothDevice object from the Intent

                    val device =
                        intent!!.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    addToList(device)
                }
            }
        }
    }


    override fun onPause() {
        super.onPause()
        // Stops discovery whenever the screen leaves the foreground; the next onResume restarts it
        // through initData.
        scanLeDevice(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Registered in openBT only when there is an adapter.
        if (mBluetoothAdapter != null) unregisterReceiver(mReceiver)
    }
}
