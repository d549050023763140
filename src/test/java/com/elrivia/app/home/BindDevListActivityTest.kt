/*
 * Checks the path from the home tab's listen button through the bound-device list into the monitor
 * screen. Two devices are bound on the server, and only one of them is advertising. The test waits
 * until the count matches the server, then lets the scan find the live device. Its row must start
 * MonitorActivity with that device and "ble", while the absent device's row starts nothing.
 */
package com.elrivia.app.home

import android.bluetooth.BluetoothDevice
import androidx.recyclerview.widget.RecyclerView
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.device.FetalMonitor

@RunWith(RobolectricTestRunner::class)
class BindDevListActivityTest {
    @Test
    fun homeListsTheBoundDevicesAndANearbyOneOpensTheMonitor() {
        login()
        grantAll()
        val monitor = monitor("A8:11:10:21:00:33")
        val away = FetalMonitor("A8:11:10:21:00:44", "FM-44") // bound, switched off
        bindOnServer(monitor)
        bindOnServer(away)
        val main = mainTab(R.id.navigation_home)
        main.click(R.id.tvListen)
        val list = Robolectric.buildActivity(BindDevListActivity::class.java, main.started()).setup().get()
        // The list answer arrives asynchronously, so the test waits until the count text equals
        // boundCount().
        TestSupport.waitFor("devList") { list.text(R.id.tvCount) == boundCount() }
        idleFor(1500) // the LE scan sees the monitor
        list.findViewById<RecyclerView>(R.id.rvDev).row(monitor.device.name).performClick()
        val intent = list.started()
        assertEquals(MonitorActivity::class.java.name, intent.target())
        // assertSame requires the extra to be the very device object that the scan found.
        assertSame(monitor.device, intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE))
        assertEquals("ble", intent.getStringExtra("device_type"))
        // A device not seen in the scan opens nothing, not even the one picked before.
        list.findViewById<RecyclerView>(R.id.rvDev).row(away.device.name).performClick()
        assertNull(shadowOf(list).nextStartedActivity)
    }
}
