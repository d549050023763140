/*
 * Tests MonitorActivity connected to a FetalMonitor through the real BLEBluetoothService. It
 * covers live values, the commands sent by tvTD and tvGsfw, recording, the stop dialogs by length,
 * and the upload of the mp3 with its _fhr.json, including a retry after a failed upload. Looper
 * time drives monitoring minutes, while timer threads get real sleeps where values must arrive.
 * One test counts Timer- threads to check that a reconnect leaves one refresh timer and closing
 * stops it.
 */
package com.elrivia.app.home

import android.content.pm.PackageManager
import android.view.View
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import com.taltavel.lmtpdecorder.help.Utils
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.device.FetalMonitor
import stub.server.StubServer
import java.text.SimpleDateFormat
import java.util.Date

// robolectric.properties instruments MonitorActivity: its clock is the looper's, so minutes of monitoring pass in idleFor
@RunWith(RobolectricTestRunner::class)
class MonitorActivityTest {
    @Before
    fun setUp() = login()

    /**
     * The single mp3 in the record folder; none or several make this throw.
     */
    private fun recordedMp3() = Utils.getRecordFilePath().listFiles()!!.single { it.name.endsWith(".mp3") }

    @Test
    fun showsLiveValuesSendsCommandsRecordsAndUploads() {
        val monitor = monitor("A8:11:10:21:00:41")
        // A due date 100 days ahead; the week text and the mp3 name below both follow from it.
        val due = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() + 100 * 86_400_000L))
        val activity = startMonitor(monitor, bindOnServer(monitor), due)
        assertEquals("正在读取数据" to "25周6天", activity.text(R.id.service_info) to activity.text(R.id.tvWeek))
        activity.click(R.id.tvStart)
        assertEquals(activity.getString(R.string.record_start), ShadowToast.getTextOfLatestToast())
        // live values pass through the screen's 100 ms timer thread: it gets real time while the device sends
        for (i in 1..40) if (activity.text(R.id.tvTXData) == "--") { idleFor(250); Thread.sleep(100) }
        assertTrue(activity.text(R.id.tvTXData).toInt() in 138..142)
        assertEquals("20", activity.text(R.id.tvGSData))
        val battery = activity.findViewById<android.widget.ImageView>(R.id.ivDL).drawable
        // The battery icon is checked by the resource it was created from.
        assertEquals(R.mipmap.icon_dl3, shadowOf(battery).createdFromResId)
        activity.click(R.id.tvTD)
        idleFor(300)
        activity.click(R.id.tvGsfw)
        idleFor(300)
        // The device lists the commands it got, in the order of the taps.
        assertEquals(listOf(0x30, 0x31), monitor.commands)
        assertEquals("1", activity.text(R.id.tvTDData))

        // Three minutes: enough to stop, but under the 20 minutes the dialog warns about.
        idleFor(3 * 60_000)
        assertTrue(activity.text(R.id.afm).toInt() > 0)
        activity.click(R.id.tvStop)
        assertTrue(dialogText().contains("监测未满20分钟"))
        clickInDialog("确定")
        val mp3 = recordedMp3()
        // The name starts with the phone and the weeks 25 and 6; more than 10 000 bytes shows
        // audio was written.
        assertTrue(mp3.name.startsWith(StubServer.USER_PHONE + "_25_6_") && mp3.length() > 10_000)
        TestSupport.waitFor("upload") { dialogText().startsWith("上传成功") }
        val rec = synchronized(server) { server.recordings.last() }
        assertEquals(mp3.name to mp3.name.replace(".mp3", "_fhr.json"), rec.audioKey to rec.fhrKey)
        // timeLong counts seconds: the three minutes make at least 180.
        assertTrue(rec.timeLong >= 180)
    }

    @Test
    fun beforeTheLinkIsUpAMovementTapAsksToConnectAndADeniedStartStaysOff() {
        serveService()
        val away = FetalMonitor("A8:11:10:21:00:43", "FM-43") // switched off: the service binds, no link comes up
        val activity = Robolectric.buildActivity(MonitorActivity::class.java, monitorIntent(away)).setup().get()
        idleFor(1000)
        activity.click(R.id.tvTD)
        assertEquals(activity.getString(R.string.start_bluetooth_connect), ShadowToast.getTextOfLatestToast())
        activity.click(R.id.tvStart)
        val request = shadowOf(activity).lastRequestedPermission
        // Both requested permissions denied: tvStart stays shown and tvStop hidden.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(R.id.tvStart, R.id.tvStop).map { activity.findViewById<View>(it).visibility })
    }

    @Test
    fun aReconnectKeepsOneRefreshTimerAndClosingStopsIt() {
        val before = Thread.getAllStackTraces().keys
        // java.util.Timer threads are named Timer-N; only those started during the test count.
        val timers = { Thread.getAllStackTraces().keys.count { it !in before && it.name.startsWith("Timer-") } }
        val monitor = monitor("A8:11:10:21:00:44")
        grantAll()
        serveService()
        val screen = Robolectric.buildActivity(MonitorActivity::class.java, monitorIntent(monitor)).setup()
        idleFor(1000)
        assertEquals(1, timers())
        monitor.switchOff() // the link drops and comes back: the screen also starts its data-lost detector (a timer)
        monitor.switchOn()
        idleFor(1000)
        TestSupport.waitFor("the detector and one refresh timer") { timers() == 2 }
        screen.pause().stop().destroy()
        // Closing stops the refresh timer; one timer remains.
        TestSupport.waitFor("refresh timer stopped") { timers() == 1 }
    }

    @Test
    fun stopNeedsTwoMinutesAndAFailedFileUploadOffersARetry() {
        val activity = startMonitor(monitor("A8:11:10:21:00:42")) // as BindDevListActivity and DevInfoActivity start it
        // Without a date extra the week reads 0周0天.
        assertEquals("0周0天", activity.text(R.id.tvWeek))
        activity.click(R.id.tvStart)
        // After one minute, stop only offers to keep monitoring.
        idleFor(60_000)
        activity.click(R.id.tvStop)
        assertTrue(dialogText().contains("监测时间不足2分钟"))
        clickInDialog("继续监测")
        // 90 s more makes 150 s, past two minutes, so stop now asks to confirm.
        idleFor(90_000)
        activity.click(R.id.tvStop)
        clickInDialog("确定")
        val mp3 = recordedMp3().name
        TestSupport.waitFor("mp3 upload") { server.files.containsKey(mp3) }
        val audio = synchronized(server) { // fileUpload waits for the lock; the mp3 goes missing before it runs
            TestSupport.waitFor("json upload") { server.files.containsKey(mp3.replace(".mp3", "_fhr.json")) }
            // The bytes are kept to put back before the retry.
            server.files.remove(mp3)!!
        }
        TestSupport.waitFor("failure") { dialogText().contains("文件未上传") }
        server.files[mp3] = audio
        clickInDialog("重新上传")
        TestSupport.waitFor("upload") { dialogText().startsWith("上传成功") }
        // No devId was passed, so the recording's deviceId is empty.
        assertEquals("", synchronized(server) { server.recordings.last { it.audioKey == mp3 }.deviceId })
    }
}
