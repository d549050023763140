package com.elrivia.app.home

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.widget.TextView
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import com.elrivia.app.home.DeviceSupport.clickInDialog
import com.elrivia.app.home.DeviceSupport.dialogText
import com.elrivia.app.home.DeviceSupport.idleFor
import com.elrivia.app.home.DeviceSupport.server
import com.taltavel.lmtpdecorder.help.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stub.device.FetalMonitor
import stub.server.StubServer
import java.text.SimpleDateFormat
import java.util.Date

// MonitorActivity's own System.currentTimeMillis() reads the looper clock, so minutes of monitoring pass in idleFor
@Config(instrumentedPackages = ["com.elrivia.app.home.MonitorActivity"])
@RunWith(RobolectricTestRunner::class)
class MonitorActivityTest {
    @Before
    fun setUp() {
        TestSupport.server
        TestSupport.reset()
        TestSupport.loginAs(StubServer.USER_PHONE)
        DeviceSupport.grantAll()
        DeviceSupport.serveService()
    }

    private fun start(monitor: FetalMonitor, devId: String?, date: String?): MonitorActivity {
        val intent = Intent(DeviceSupport.app, MonitorActivity::class.java)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, monitor.device).putExtra("device_type", "ble")
            .putExtra("devId", devId).putExtra("date", date)
        val activity = Robolectric.buildActivity(MonitorActivity::class.java, intent).setup().get()
        idleFor(1000)
        assertEquals("正在读取数据", activity.findViewById<TextView>(R.id.service_info).text.toString())
        return activity
    }

    private fun MonitorActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Live values pass through the activity's 100 ms timer thread: give it real time while the device sends. */
    private fun MonitorActivity.waitForLive() {
        repeat(40) {
            if (text(R.id.tvTXData) != "--") return
            idleFor(250)
            Thread.sleep(100)
        }
        error("no live values")
    }

    @Test
    fun recordsThenUploadsTheJsonAndMp3() {
        val monitor = DeviceSupport.monitor("A8:11:10:21:00:41")
        val due = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() + 100 * 86_400_000L))
        val activity = start(monitor, DeviceSupport.bindOnServer(monitor), due)
        assertEquals("25周6天", activity.text(R.id.tvWeek))

        activity.findViewById<TextView>(R.id.tvStart).performClick()
        assertEquals(activity.getString(R.string.record_start), ShadowToast.getTextOfLatestToast())
        activity.waitForLive()
        assertTrue(activity.text(R.id.tvTXData).toInt() in 138..142)
        assertEquals("20", activity.text(R.id.tvGSData))
        activity.findViewById<TextView>(R.id.tvTD).performClick()
        idleFor(300)
        activity.findViewById<TextView>(R.id.tvGsfw).performClick()
        idleFor(300)
        assertEquals(listOf(0x30, 0x31), monitor.commands)
        assertEquals("1", activity.text(R.id.tvTDData))

        idleFor(3 * 60_000)
        assertTrue(activity.text(R.id.afm).toInt() > 0)
        activity.findViewById<TextView>(R.id.tvStop).performClick()
        TestSupport.idle()
        assertTrue(dialogText().contains("监测未满20分钟"))
        clickInDialog("确定")
        val mp3 = Utils.getRecordFilePath().listFiles()!!.single { it.name.endsWith(".mp3") }
        assertTrue(mp3.name.startsWith(StubServer.USER_PHONE + "_25_6_") && mp3.length() > 10_000)
        TestSupport.waitFor("upload") { dialogText().startsWith("上传成功") }
        val rec = synchronized(server) { server.recordings.last() }
        assertEquals(mp3.name, rec.audioKey)
        assertEquals(mp3.name.removeSuffix(".mp3") + "_fhr.json", rec.fhrKey)
        assertTrue(rec.timeLong >= 180)
    }

    @Test
    fun stopNeedsTwoMinutesAndAFailedFileUploadOffersARetry() {
        val monitor = DeviceSupport.monitor("A8:11:10:21:00:42")
        val activity = start(monitor, null, null) // as BindDevListActivity and DevInfoActivity start it
        assertEquals("0周0天", activity.text(R.id.tvWeek))
        activity.findViewById<TextView>(R.id.tvStart).performClick()
        idleFor(60_000)
        activity.findViewById<TextView>(R.id.tvStop).performClick()
        assertTrue(dialogText().contains("监测时间不足2分钟"))
        clickInDialog("继续监测")
        idleFor(90_000)
        activity.findViewById<TextView>(R.id.tvStop).performClick()
        clickInDialog("确定")
        val mp3 = Utils.getRecordFilePath().listFiles()!!.single { it.name.endsWith(".mp3") }.name
        TestSupport.waitFor("mp3 upload") { server.files.containsKey(mp3) }
        val audio = synchronized(server) { // fileUpload waits; the mp3 goes missing before it runs
            TestSupport.waitFor("json upload") { server.files.containsKey(mp3.removeSuffix(".mp3") + "_fhr.json") }
            server.files.remove(mp3)!!
        }
        TestSupport.waitFor("failure") { dialogText().contains("文件未上传") }
        server.files[mp3] = audio
        clickInDialog("重新上传")
        TestSupport.waitFor("upload") { dialogText().startsWith("上传成功") }
        assertEquals("", synchronized(server) { server.recordings.last { it.audioKey == mp3 }.deviceId })
    }
}
