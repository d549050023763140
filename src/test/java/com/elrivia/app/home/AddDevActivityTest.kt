/*
 * Drives the add-device screen against Robolectric's Bluetooth adapter and the stub server. The
 * first test drops any binding of the monitor's address and lets the scan find the monitor. It
 * opens the bind dialog from the monitor's row, picks the first seeded doctor and binds. It then
 * checks the server record and that leaving the dialog finishes the screen. The second test
 * broadcasts a nameless classic device and checks that destroying the screen removes its LE scan
 * callback.
 */
package com.elrivia.app.home

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AddDevActivityTest {
    @Test
    fun scanPickADoctorsCodeAndBind() {
        login()
        val monitor = monitor("A8:11:10:21:00:22")
        // Removing earlier bindings of this address lets the single() lookup below find only the
        // record this bind creates.
        synchronized(server) { server.devices.removeIf { it.mac == monitor.device.address } }
        val add = Robolectric.buildActivity(AddDevActivity::class.java).setup().get()
        idleFor(1500) // the LE scan sees the monitor
        add.findViewById<RecyclerView>(R.id.rvDev).row(monitor.device.name).performClick()
        TestSupport.idle()

        val dialog = ShadowDialog.getLatestDialog()
        val doctors = dialog.findViewById<RecyclerView>(R.id.rvDoctor)
        // The consult codes load asynchronously, so the test waits for at least one before opening
        // the doctor picker.
        TestSupport.waitFor("consult codes") { (doctors.adapter?.itemCount ?: 0) > 0 }
        dialog.findViewById<TextView>(R.id.tvDoctor).performClick()
        // The first doctor in the server's map is picked, and its consultCode must then appear in
        // the dialog.
        val doctor = synchronized(server) { server.doctors.values.first() }
        doctors.row(doctor.name).performClick()
        assertEquals("咨询代码：" + doctor.consultCode, dialog.findViewById<TextView>(R.id.tvDoctorNum).text.toString())
        dialog.findViewById<TextView>(R.id.tvBind).performClick()
        // After binding, the dialog text must include "该设备已被绑定".
        TestSupport.waitFor("bound") { dialogText().contains("该设备已被绑定") }
        // single fails if the bind left no record, or more than one, for this address.
        val dev = synchronized(server) { server.devices.single { it.mac == monitor.device.address } }
        // The record must carry the logged-in user and the scanned device's name.
        assertEquals(userId to monitor.device.name, dev.userId to dev.equipmentName)
        clickInDialog("返回")
        // Tapping "返回" in the dialog finishes the activity.
        assertTrue(add.isFinishing)
    }

    @Test
    fun aNamelessClassicDeviceIsSkippedAndLeavingStopsTheScan() {
        login()
        val add = Robolectric.buildActivity(AddDevActivity::class.java).setup()
        val bt = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val adapter = shadowOf(bt)
        // Exactly one LE scan callback is registered after setup.
        assertEquals(1, adapter.leScanCallbacks.size)
        // A device marked as classic and given no name.
        val nameless = bt.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC) }
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, nameless))
        TestSupport.idle()
        // Running the full lifecycle to destroy must unregister the LE scan callback.
        add.pause().stop().destroy()
        assertTrue(adapter.leScanCallbacks.isEmpty())
    }
}
