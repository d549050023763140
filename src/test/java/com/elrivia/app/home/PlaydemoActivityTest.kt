/*
 * Checks that tvDemo on the home tab opens PlaydemoActivity. After a play tap and 2.2 s of looper
 * time it shows 00:02 of a 10 s recording with fhr in 138..142 and toco 20; mediaDurations is set
 * first so the player has a length.
 */
package com.elrivia.app.home

import com.elrivia.app.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaydemoActivityTest {
    @Test
    fun homePlaysTheDemoRecording() {
        login()
        mediaDurations()
        val main = mainTab(R.id.navigation_home)
        main.click(R.id.tvDemo)
        val demo = Robolectric.buildActivity(PlaydemoActivity::class.java, main.started()).setup().get()
        assertEquals("00:00/00:10", demo.text(R.id.time))
        demo.click(R.id.play)
        assertEquals("停止", demo.text(R.id.play))
        idleFor(2200)
        assertEquals("00:02/00:10", demo.text(R.id.time))
        assertTrue(demo.text(R.id.fhr).toInt() in 138..142)
        assertEquals("20", demo.text(R.id.toco))
    }
}
