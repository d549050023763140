package com.elrivia.app.home

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Environment
import android.os.SystemClock
import android.widget.TextView
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import com.taltavel.lmtpdecorder.help.Utils
import com.tencent.qcloud.tim.uikit.utils.FileUtil
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import stub.server.StubServer
import java.io.File
import java.time.Duration

/**
 * Makes the demo files that PlaydemoActivity plays (assets/localAudio) with the app's own paths: ten seconds
 * recorded by MonitorActivity from the device stand-in (mp3 + JSON), the JSON converted by FileUtil.fhrJsonToByte.
 * Runs only when asked: mvn test -Dtest=DemoAssets -DargLine=-Ddemo.assets=src/main/assets/localAudio
 */
@Config(instrumentedPackages = ["com.elrivia.app.home.MonitorActivity"])
@RunWith(RobolectricTestRunner::class)
class DemoAssets {
    @Test
    fun make() {
        val out = File(System.getProperty("demo.assets") ?: "")
        assumeTrue(out.isDirectory)
        SystemClock.setCurrentTimeMillis(1458629438888L) // the time the demo's name carries
        TestSupport.server
        TestSupport.reset()
        TestSupport.loginAs(StubServer.USER_PHONE)
        DeviceSupport.grantAll()
        DeviceSupport.serveService()
        val monitor = DeviceSupport.monitor("A8:11:10:21:00:99")
        val intent = Intent(DeviceSupport.app, MonitorActivity::class.java)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, monitor.device).putExtra("device_type", "ble")
        val activity = Robolectric.buildActivity(MonitorActivity::class.java, intent).setup().get()
        DeviceSupport.idleFor(1000)
        activity.findViewById<TextView>(R.id.tvStart).performClick()
        DeviceSupport.idleFor(10_000)
        // past the 2-minute minimum without more samples: the clock moves, the looper does not run
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        activity.findViewById<TextView>(R.id.tvStop).performClick()
        DeviceSupport.clickInDialog("确定")
        val mp3 = Utils.getRecordFilePath().listFiles()!!.single { it.name.endsWith(".mp3") }
        val json = File(Environment.getExternalStorageDirectory(), mp3.name.removeSuffix(".mp3") + "_fhr.json")
        mp3.copyTo(File(out, "16_3_1458629438888.mp3"), true)
        FileUtil.fhrJsonToByte(File(out, "16_3_1458629438888.fhr"), json)
    }
}
