package com.elrivia.app.home

import android.bluetooth.BluetoothDevice
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import com.elrivia.app.home.DeviceSupport.server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class BindDevListActivityTest {
    @Test
    fun homeListsTheBoundDevicesAndANearbyOneOpensTheMonitor() {
        TestSupport.server
        TestSupport.reset()
        TestSupport.loginAs(StubServer.USER_PHONE)
        DeviceSupport.grantAll()
        val monitor = DeviceSupport.monitor("A8:11:10:21:00:33")
        DeviceSupport.bindOnServer(monitor)
        val main = DeviceSupport.mainTab(R.id.navigation_home)
        main.findViewById<View>(R.id.tvListen).performClick()
        val list = Robolectric.buildActivity(BindDevListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val userId = SPUtils.getInstance().getString("userId")
        val count = synchronized(server) { server.devices.count { it.userId == userId } }
        TestSupport.waitFor("devList") { list.findViewById<TextView>(R.id.tvCount).text.toString() == "$count" }

        DeviceSupport.idleFor(1500) // the LE scan sees the monitor
        DeviceSupport.clickRow(list.findViewById(R.id.rvDev), monitor.device.name)
        val intent = shadowOf(list).nextStartedActivity
        assertEquals(MonitorActivity::class.java.name, intent.component!!.className)
        assertSame(monitor.device, intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE))
        assertEquals("ble", intent.getStringExtra("device_type"))
    }
}
