/*
 * Checks the channel home screen for the seeded agent account. setUp starts the stub server once,
 * clears stored preferences and open activities, then stores the agent's login so the screen's
 * requests carry its user id. The test reads the header texts, the single tab title and a device
 * row found by its serial. It then clicks the row, the settings icon and the order link in turn,
 * checking the intent each click records.
 */
package com.elrivia.app.channel

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.caltezo.view.titlebar.TitleBarSelectView
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import com.elrivia.app.doctor.row
import com.elrivia.app.mine.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer

/**
 * Reads a TextView's current text by id. The other channel tests in this package call it without
 * importing it.
 */
fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

@RunWith(RobolectricTestRunner::class)
class ChannelActivityTest {
    @Before
    fun setUp() {
        TestSupport.server
        TestSupport.reset()
        // The order matters: reset clears preferences, so the login values must be stored after
        // it.
        TestSupport.loginAs(StubServer.AGENT_PHONE)
    }

    @Test
    fun headerDevicesAndEntries() {
        val a = Robolectric.buildActivity(ChannelActivity::class.java).setup().get()
        // row idles the main looper until a laid-out row shows this serial, and fails after ten
        // seconds.
        val device = row(a.findViewById(R.id.rvUserList), "TY20230002")
        assertEquals(listOf("华东渠道", "50.00", "待发放金额：12.00"), listOf(R.id.tvUserType, R.id.tvPrice, R.id.tvDfF).map { text(a, it) })
        assertEquals(listOf("胎音设备"), TestSupport.texts(a.findViewById<TitleBarSelectView>(R.id.tbsv)))
        assertEquals(listOf("胎音监测仪 M1", "TY20230002"), TestSupport.texts(device))
        device.performClick()
        // nextStartedActivity takes the oldest recorded intent, so each click is checked before
        // the next one is made.
        val started = shadowOf(a).nextStartedActivity
        // Comparing pairs checks class and extra in one assertion and prints both on a mismatch.
        // This device row must open with id "2".
        assertEquals(ChannelDevInfoActivity::class.java.name to "2", started.component!!.className to started.getStringExtra("id"))
        a.findViewById<View>(R.id.ivSetting).performClick()
        assertEquals(SettingActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.findViewById<View>(R.id.tvOrder).performClick()
        assertEquals(ChannelOderActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
