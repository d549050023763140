/*
 * Shows a Bluetooth device passed in by the launching Intent and lets the user open
 * MonitorActivity with it. initView reads the device from the BluetoothDevice.EXTRA_DEVICE extra.
 * The tvLJ click then checks four runtime permissions: if all are granted it starts
 * MonitorActivity with that device, otherwise it requests them. When the request returns, only a
 * toast is shown, so the user has to tap again to go on.
 */
package com.elrivia.app.home

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.ToastUtils
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.utils.clickWithTrigger
import com.caltezo.view.BackTitleBarView
import com.elrivia.app.R

class DevInfoActivity : BaseActivity() {
    /**
     * Set in initView from the launch Intent; any read before initView would throw.
     */
    private lateinit var mBtDevice : BluetoothDevice
    /**
     * Request code 0, used both when asking for permissions and when matching the result.
     */
    private var readOrWrite = 0
    override fun initView() {
        findViewById<BackTitleBarView>(R.id.btbv).setBarTitle("听胎音").backImg.clickWithTrigger {
            AppManager.getAppManager().finishActivity(this)
        }
        mBtDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
    }

    override fun onClickListener() {
        super.onClickListener()
        findViewById<TextView>(R.id.tvLJ).clickWithTrigger {
            isPermissions()
        }
    }

    private fun isPermissions() {
        //检查权限
        if (ContextCompat.checkSelfPermission(
                this@DevInfoActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(
                this@DevInfoActivity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(
                this@DevInfoActivity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(
                this@DevInfoActivity,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Reached only when all four permissions are already granted; the device is forwarded
            // under the same extra key it arrived with, and device_type is fixed to "ble".
            val intent = Intent(this@DevInfoActivity,MonitorActivity::class.java)
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE,mBtDevice)
            intent.putExtra("device_type","ble")
            startActivity(intent)
        } else {
            ActivityCompat.requestPermissions(
                this@DevInfoActivity, arrayOf(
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
            // Only the first entry of grantResults, the storage write permission, picks which
            // toast appears; in both cases nothing is launched and the user must tap tvLJ again.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ToastUtils.showShort("权限已开启,请重试...")
            } else {
                ToastUtils.showShort("请开启存储权限，谢谢配合！")
            }
        }
    }

    override fun layoutId(): Int {
        return R.layout.activity_dev_info
    }
}
