/*
 * Checks that tvLJ on DevInfoActivity, opened with a monitor's BluetoothDevice in EXTRA_DEVICE,
 * first asks for permissions and starts no monitor screen. After grantAll, the same tap starts
 * MonitorActivity with that very device and device_type "ble".
 */
package com.elrivia.app.home

import android.bluetooth.BluetoothDevice
import android.content.Intent
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import org.junit.Assert.*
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
        val monitor = monitor("A8:11:10:21:00:71")
        val intent = Intent(app, DevInfoActivity::class.java).putExtra(BluetoothDevice.EXTRA_DEVICE, monitor.device)
        val info = Robolectric.buildActivity(DevInfoActivity::class.java, intent).setup().get()
        info.click(R.id.tvLJ)
        // Four permissions are asked for at once, the same number grantAll then grants.
        assertEquals(4, shadowOf(info).lastRequestedPermission.requestedPermissions.size)
        assertNotEquals(MonitorActivity::class.java.name, info.started().component?.className)
        grantAll()
        // 600 ms of looper time pass between the two taps on tvLJ, as the other tests wait between
        // two taps on one view.
        idleFor(600)
        info.click(R.id.tvLJ)
        val opened = info.started()
        assertEquals(MonitorActivity::class.java.name, opened.target())
        assertSame(monitor.device, opened.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE))
        assertEquals("ble", opened.getStringExtra("device_type"))
    }
}
