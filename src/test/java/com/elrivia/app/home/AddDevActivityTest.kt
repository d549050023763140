package com.elrivia.app.home

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPUtils
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import com.elrivia.app.home.DeviceSupport.server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class AddDevActivityTest {
    @Before
    fun setUp() {
        TestSupport.server
        TestSupport.reset()
        TestSupport.loginAs(StubServer.USER_PHONE)
    }

    @Test
    fun scanPickADoctorsCodeAndBind() {
        val monitor = DeviceSupport.monitor("A8:11:10:21:00:22")
        synchronized(server) { server.devices.removeIf { it.mac == monitor.device.address } }
        val add = Robolectric.buildActivity(AddDevActivity::class.java).setup().get()
        DeviceSupport.idleFor(1500)
        DeviceSupport.clickRow(add.findViewById(R.id.rvDev), monitor.device.name)

        val dialog = ShadowDialog.getLatestDialog()
        val doctors = dialog.findViewById<RecyclerView>(R.id.rvDoctor)
        TestSupport.waitFor("consult codes") { (doctors.adapter?.itemCount ?: 0) > 0 }
        dialog.findViewById<View>(R.id.tvDoctor).performClick()
        val doctor = synchronized(server) { server.doctors.values.first() }
        DeviceSupport.clickRow(doctors, doctor.name)
        assertEquals("咨询代码：" + doctor.consultCode, dialog.findViewById<TextView>(R.id.tvDoctorNum).text.toString())
        dialog.findViewById<View>(R.id.tvBind).performClick()
        TestSupport.waitFor("bound") { DeviceSupport.dialogText().contains("该设备已被绑定") }
        val dev = synchronized(server) { server.devices.single { it.mac == monitor.device.address } }
        assertEquals(SPUtils.getInstance().getString("userId"), dev.userId)
        assertEquals(monitor.device.name, dev.equipmentName)
        DeviceSupport.clickInDialog("返回")
        assertTrue(add.isFinishing)
    }
}
