package com.elrivia.app.home

import android.os.Environment
import android.os.SystemClock
import com.elrivia.app.R
import com.taltavel.lmtpdecorder.help.Utils
import com.tencent.qcloud.tim.uikit.utils.FhrHeader
import com.tencent.qcloud.tim.uikit.utils.FileUtil
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

/**
 * Makes the demo that PlaydemoActivity plays (src/main/assets/localAudio) with the app's own paths: 10 s recorded by
 * MonitorActivity from the device stand-in (mp3 + JSON), the JSON converted by FileUtil.fhrJsonToByte and its records
 * laid out as PlaydemoActivity reads them. Runs only when
 * asked: mvn test -Dtest=DemoAssets -Ddemo.assets=$PWD/src/main/assets/localAudio
 */
@RunWith(RobolectricTestRunner::class)
class DemoAssets {
    @Test
    fun make() {
        val out = File(System.getProperty("demo.assets") ?: "")
        assumeTrue(out.isDirectory)
        login()
        SystemClock.setCurrentTimeMillis(1458629438888L) // the time the demo's name carries
        val activity = startMonitor(monitor("A8:11:10:21:00:99"))
        activity.click(R.id.tvStart)
        idleFor(10_000)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2)) // past the 2-minute minimum: the clock moves, the device does not
        activity.click(R.id.tvStop)
        clickInDialog("确定")
        val mp3 = Utils.getRecordFilePath().listFiles()!!.single { it.name.endsWith(".mp3") }
        mp3.copyTo(File(out, "16_3_1458629438888.mp3"), true)
        val fhr = File(out, "16_3_1458629438888.fhr")
        FileUtil.fhrJsonToByte(fhr, File(Environment.getExternalStorageDirectory(), mp3.name.replace(".mp3", "_fhr.json")))
        // FileUtil writes fhr1, fhr2, afm, toco, status1, status2; PlaydemoActivity reads heart rate, toco, afm,
        // status1, status2: each record is reordered for it, the header kept.
        val b = fhr.readBytes()
        for (i in FhrHeader.LENGTH until b.size step 6) {
            val record = b.copyOfRange(i, i + 6)
            intArrayOf(0, 3, 2, 4, 5, 1).forEachIndexed { k, from -> b[i + k] = record[from] }
        }
        fhr.writeBytes(b)
    }
}
