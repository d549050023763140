/*
 * Tests HistoryActivity for a bound device. A record placed on StubServer as an mp3 plus a JSON of
 * samples is listed, downloaded and converted into doctor/user.fhr, then replayed by
 * PlayHistoryActivity. tvStartDev opens MonitorActivity with the device, its id and the user's
 * preproductionTime as date. The second test answers the start's permission request with nothing
 * and expects the toast asking for permissions.
 */
package com.elrivia.app.home

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Environment
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.caltezo.bean.Dev
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import com.elrivia.app.main.LoginSteps
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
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
        login()
        grantAll()
        mediaDurations()
        val monitor = monitor("A8:11:10:21:00:51")
        val devId = bindOnServer(monitor)
        // a 10 s record as MonitorActivity uploads it: the JSON (10 values a sample, 4 samples a second) and an mp3
        val keys = "fhr1 fhr2 afm toco fhrsign afmcount fmcount battery charge tocoreset".split(" ")
        // key maps each field name to its index, 0 to 9, within a sample. data holds 40 samples of
        // 10 values, 4 a second for the 10 s of tlong, each with fhr1 150 and toco 30.
        val json = JSONObject().put("type", "9p").put("key", JSONObject(keys.withIndex().associate { it.value to it.index }))
            .put("tlong", 10).put("data", JSONArray((1..40).flatMap { listOf(150, 0, 0, 30, 3, 0, 0, 3, 0, 0) }))
        // nanoTime keeps the name and file keys apart from any others in server.files.
        val name = "rec" + System.nanoTime()
        val user = server.userByPhone(StubServer.USER_PHONE)
        synchronized(server) {
            // mediaDurations reports length / 4 as milliseconds, so the 00:10 shown below needs
            // this asset to be about 40 000 bytes.
            server.files["$name.mp3"] = app.assets.open("localAudio/16_3_1458629438888.mp3").readBytes()
            server.files["${name}_fhr.json"] = json.toString().toByteArray()
            server.recordings.add(StubServer.Recording().apply {
                id = name; userId = user.userId; phone = user.phone; deviceId = devId; audioKey = "$name.mp3"
                fhrKey = "${name}_fhr.json"; beginDate = System.currentTimeMillis(); timeLong = 10
            })
        }
        val intent = Intent(app, HistoryActivity::class.java).putExtra("devInfo", monitor.device)
            .putExtra(HistoryActivity::class.java.name, Dev(monitor.device.name, monitor.device.address, devId, true))
        val history = Robolectric.buildActivity(HistoryActivity::class.java, intent).setup().get()
        TestSupport.waitFor("devHistory") { history.text(R.id.tvAddMonth) == user.preproductionTime }
        // The row is found by its duration, written with full-width colons.
        history.findViewById<RecyclerView>(R.id.rvHistory).row("00：00：10").findViewById<View>(R.id.tvLookInfo).performClick()
        // peek keeps the started intent queued for history.started() below.
        TestSupport.waitFor("downloads") { shadowOf(history).peekNextStartedActivity() != null }
        // The expected size, 18 + 40 × 6 = 258 bytes, follows the 40 samples of the JSON.
        assertEquals(18L + 40 * 6, File(Environment.getExternalStorageDirectory(), "doctor/user.fhr").length())

        val play = Robolectric.buildActivity(PlayHistoryActivity::class.java, history.started()).setup().get()
        assertEquals("00:00/00:10", play.text(R.id.time))
        play.click(R.id.play)
        idleFor(2200)
        // 2.2 s in, the clock reads 00:02 and fhr and toco show the 150 and 30 every sample holds.
        assertEquals(listOf("00:02/00:10", "150", "30"), listOf(R.id.time, R.id.fhr, R.id.toco).map { play.text(it) })

        idleFor(600)
        history.click(R.id.tvStartDev)
        val start = history.started()
        assertEquals(MonitorActivity::class.java.name, start.target())
        assertEquals(devId to user.preproductionTime, start.getStringExtra("devId") to start.getStringExtra("date"))
        assertSame(monitor.device, start.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE))
    }

    @Test
    fun anInterruptedPermissionRequestAsksForItAgain() {
        login()
        val monitor = monitor("A8:11:10:21:00:52")
        val intent = Intent(app, HistoryActivity::class.java).putExtra("devInfo", monitor.device)
            .putExtra(HistoryActivity::class.java.name, Dev(monitor.device.name, monitor.device.address, bindOnServer(monitor), true))
        val history = Robolectric.buildActivity(HistoryActivity::class.java, intent).setup().get()
        history.click(R.id.tvStartDev)
        // Empty arrays answer the request tvStartDev raised, with nothing granted.
        history.onRequestPermissionsResult(shadowOf(history).lastRequestedPermission.requestCode, arrayOf(), IntArray(0))
        TestSupport.idle()
        assertEquals("请开启权限，谢谢配合！", LoginSteps.toast())
    }
}
