package com.elrivia.app.home

import android.view.View
import android.widget.TextView
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class PlaydemoActivityTest {
    @Test
    fun homePlaysTheDemoRecording() {
        TestSupport.server
        TestSupport.reset()
        TestSupport.loginAs(StubServer.USER_PHONE)
        DeviceSupport.mediaDurations()
        val main = DeviceSupport.mainTab(R.id.navigation_home)
        main.findViewById<View>(R.id.tvDemo).performClick()
        val demo = Robolectric.buildActivity(PlaydemoActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        fun label(id: Int) = demo.findViewById<TextView>(id).text.toString()
        demo.findViewById<TextView>(R.id.play).performClick()
        assertEquals("停止", label(R.id.play))
        DeviceSupport.idleFor(2200)
        assertEquals("00:02/00:10", label(R.id.time))
        assertTrue(label(R.id.fhr).toInt() in 138..142)
    }
}
