package com.elrivia.app.home

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.view.View
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DevInfoActivityTest {
    @Test
    fun opensTheMonitorForItsDeviceOncePermissionsAreHeld() {
        TestSupport.reset()
        val monitor = DeviceSupport.monitor("A8:11:10:21:00:71")
        val intent = Intent(DeviceSupport.app, DevInfoActivity::class.java).putExtra(BluetoothDevice.EXTRA_DEVICE, monitor.device)
        val info = Robolectric.buildActivity(DevInfoActivity::class.java, intent).setup().get()
        val listen = info.findViewById<View>(R.id.tvLJ)
        listen.performClick()
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(info).lastRequestedPermission.requestedPermissions[0])
        assertNotEquals(MonitorActivity::class.java.name, shadowOf(info).nextStartedActivity?.component?.className)
        DeviceSupport.grantAll()
        DeviceSupport.idleFor(600)
        listen.performClick()
        val monitorIntent = shadowOf(info).nextStartedActivity
        assertEquals(MonitorActivity::class.java.name, monitorIntent.component!!.className)
        assertSame(monitor.device, monitorIntent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE))
        assertEquals("ble", monitorIntent.getStringExtra("device_type"))
    }
}
