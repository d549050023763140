package com.elrivia.app.home

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView
import com.caltezo.bean.Dev
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import com.elrivia.app.home.DeviceSupport.server
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {
    @Test
    fun aRecordDownloadsConvertsAndReplaysAndStartOpensTheMonitor() {
        TestSupport.server
        TestSupport.reset()
        TestSupport.loginAs(StubServer.USER_PHONE)
        DeviceSupport.grantAll()
        DeviceSupport.mediaDurations()
        val monitor = DeviceSupport.monitor("A8:11:10:21:00:51")
        val devId = DeviceSupport.bindOnServer(monitor)
        // a 10 s record as MonitorActivity uploads it: the JSON (10 values a sample, 4 samples a second) and an mp3
        val keys = "fhr1 fhr2 afm toco fhrsign afmcount fmcount battery charge tocoreset".split(" ")
        val json = JSONObject().put("type", "9p").put("key", JSONObject(keys.withIndex().associate { it.value to it.index }))
            .put("tlong", 10).put("data", JSONArray((1..40).flatMap { listOf(150, 0, 0, 30, 3, 0, 0, 3, 0, 0) }))
        val name = "rec" + System.nanoTime()
        val user = server.userByPhone(StubServer.USER_PHONE)
        synchronized(server) {
            server.files["$name.mp3"] = DeviceSupport.app.assets.open("localAudio/16_3_1458629438888.mp3").readBytes()
            server.files["${name}_fhr.json"] = json.toString().toByteArray()
            server.recordings.add(StubServer.Recording().apply {
                id = name; userId = user.userId; phone = user.phone; deviceId = devId; audioKey = "$name.mp3"
                fhrKey = "${name}_fhr.json"; beginDate = System.currentTimeMillis(); timeLong = 10
            })
        }
        val intent = Intent(DeviceSupport.app, HistoryActivity::class.java).putExtra("devInfo", monitor.device)
            .putExtra(HistoryActivity::class.java.name, Dev(monitor.device.name, monitor.device.address, devId, true))
        val history = Robolectric.buildActivity(HistoryActivity::class.java, intent).setup().get()
        val dueDate = history.findViewById<TextView>(R.id.tvAddMonth)
        TestSupport.waitFor("devHistory") { dueDate.text.toString() == user.preproductionTime }
        DeviceSupport.idleFor(100)
        val list = history.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvHistory)
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { "00：00：10" in TestSupport.texts(it) }
        row.findViewById<View>(R.id.tvLookInfo).performClick()
        TestSupport.waitFor("downloads") { shadowOf(history).peekNextStartedActivity() != null }
        assertEquals(18L + 40 * 6, File(Environment.getExternalStorageDirectory(), "doctor/user.fhr").length())

        val play = Robolectric.buildActivity(PlayHistoryActivity::class.java, shadowOf(history).nextStartedActivity).setup().get()
        fun label(id: Int) = play.findViewById<TextView>(id).text.toString()
        assertEquals("00:00/00:10", label(R.id.time))
        play.findViewById<View>(R.id.play).performClick()
        DeviceSupport.idleFor(2200)
        assertEquals("00:02/00:10", label(R.id.time))
        assertEquals("150", label(R.id.fhr))
        assertEquals("30", label(R.id.toco))

        DeviceSupport.idleFor(600)
        history.findViewById<View>(R.id.tvStartDev).performClick()
        val start = shadowOf(history).nextStartedActivity
        assertEquals(MonitorActivity::class.java.name, start.component!!.className)
        assertEquals(devId, start.getStringExtra("devId"))
        assertEquals(user.preproductionTime, start.getStringExtra("date"))
        assertSame(monitor.device, start.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE))
    }
}
