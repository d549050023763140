package com.elrivia.app.home

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPUtils
import com.caltezo.bean.Dev
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import com.elrivia.app.home.DeviceSupport.idleFor
import com.elrivia.app.home.DeviceSupport.server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class DevListActivityTest {
    @Before
    fun setUp() {
        TestSupport.server
        TestSupport.reset()
        TestSupport.loginAs(StubServer.USER_PHONE)
    }

    @Test
    fun mineListsTheBoundDevicesMarksANearbyOneAndOpensItsHistory() {
        val monitor = DeviceSupport.monitor("A8:11:10:21:00:11")
        val devId = DeviceSupport.bindOnServer(monitor)
        val main = DeviceSupport.mainTab(R.id.navigation_my)
        main.findViewById<View>(R.id.tvShebei).performClick()
        val list = Robolectric.buildActivity(DevListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val userId = SPUtils.getInstance().getString("userId")
        val count = synchronized(server) { server.devices.count { it.userId == userId } }
        TestSupport.waitFor("devList") { list.findViewById<TextView>(R.id.tvCount).text.toString() == "$count" }

        idleFor(1500) // discovery finds the monitor
        val rv = list.findViewById<RecyclerView>(R.id.rvDev)
        val row = (0 until rv.childCount).map { rv.getChildAt(it) }.first { monitor.device.name in TestSupport.texts(it) }
        assertEquals(Color.parseColor("#25D276"), row.findViewById<TextView>(R.id.tvStatus).currentTextColor)
        row.performClick()
        val history = shadowOf(list).nextStartedActivity
        assertEquals(HistoryActivity::class.java.name, history.component!!.className)
        assertEquals(devId, (history.getSerializableExtra(HistoryActivity::class.java.name) as Dev).id)
        assertSame(monitor.device, history.getParcelableExtra<BluetoothDevice>("devInfo"))

        val add = list.findViewById<View>(R.id.tvAdd)
        add.performClick()
        assertTrue(Manifest.permission.CAMERA in shadowOf(list).lastRequestedPermission.requestedPermissions)
        DeviceSupport.grantAll()
        idleFor(600)
        add.performClick()
        assertEquals(AddDevActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutDevicesTheEmptyViewShows() {
        synchronized(server) { server.users["u-nodev"] = StubServer.User().apply { userId = "u-nodev"; phone = "13900000061" } }
        SPUtils.getInstance().put("userId", "u-nodev")
        val list = Robolectric.buildActivity(DevListActivity::class.java).setup().get()
        TestSupport.waitFor("empty view") { list.findViewById<View>(R.id.vEmpty).visibility == View.VISIBLE }
        assertEquals(View.GONE, list.findViewById<View>(R.id.rvDev).visibility)
    }
}
