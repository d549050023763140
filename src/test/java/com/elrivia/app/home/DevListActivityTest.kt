/*
 * Drives DevListActivity from the my tab of MainActivity. The list must show the count of devices
 * the server links to the stored userId, colour a bound monitor green once discovery has found it,
 * open HistoryActivity for a tapped row, and ask for the camera before opening AddDevActivity. The
 * second test switches the stored userId to a user without devices to get the empty view.
 */
package com.elrivia.app.home

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.caltezo.bean.Dev
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class DevListActivityTest {
    @Test
    fun mineListsTheBoundDevicesMarksANearbyOneAndOpensItsHistory() {
        login()
        val monitor = monitor("A8:11:10:21:00:11")
        val devId = bindOnServer(monitor)
        // The one-argument mainTab, which selects the tab on the bottom navigation view.
        val main = mainTab(R.id.navigation_my)
        main.click(R.id.tvShebei)
        val list = Robolectric.buildActivity(DevListActivity::class.java, main.started()).setup().get()
        // boundCount renders the server's count for the stored userId as text, the form tvCount
        // shows.
        TestSupport.waitFor("devList") { list.text(R.id.tvCount) == boundCount() }
        idleFor(1500) // discovery finds the monitor
        val row = list.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvDev).row(monitor.device.name)
        assertEquals(Color.parseColor("#25D276"), row.findViewById<TextView>(R.id.tvStatus).currentTextColor)
        row.performClick()
        val history = list.started()
        assertEquals(HistoryActivity::class.java.name, history.target())
        // The row's Dev carries the id bindOnServer gave the device.
        assertEquals(devId, (history.getSerializableExtra(HistoryActivity::class.java.name) as Dev).id)
        assertSame(monitor.device, history.getParcelableExtra<BluetoothDevice>("devInfo"))

        list.click(R.id.tvAdd)
        val request = shadowOf(list).lastRequestedPermission
        assertTrue(Manifest.permission.CAMERA in request.requestedPermissions)
        // With nothing granted and no results, the screen must still ask again on a later tap.
        list.onRequestPermissionsResult(request.requestCode, arrayOf(), IntArray(0)) // the request was interrupted
        grantAll()
        idleFor(600)
        list.click(R.id.tvAdd)
        assertEquals(AddDevActivity::class.java.name, list.started().target())
    }

    @Test
    fun withoutDevicesTheEmptyViewShows() {
        login()
        // The user is added under the server's lock, then made the stored user.
        synchronized(server) { server.users["u-nodev"] = StubServer.User().apply { userId = "u-nodev"; phone = "13900000061" } }
        SPUtils.getInstance().put("userId", "u-nodev")
        val list = Robolectric.buildActivity(DevListActivity::class.java).setup().get()
        TestSupport.waitFor("empty view") { list.findViewById<View>(R.id.vEmpty).visibility == View.VISIBLE }
        assertEquals(View.GONE, list.findViewById<View>(R.id.rvDev).visibility)
    }
}
