/*
 * Opens the box-contents screen with an "sbid" extra and checks two rows, found by item name, each
 * showing the name and then a quantity. No login is stored before it.
 */
package com.elrivia.app.channel

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import com.elrivia.app.doctor.row
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelBoxInfoActivityTest {
    @Before
    fun setUp() {
        TestSupport.server
        TestSupport.reset()
    }

    @Test
    fun boxContentsForTheSbidItIsStartedWith() {
        val a = Robolectric.buildActivity(ChannelBoxInfoActivity::class.java, Intent().putExtra("sbid", "BOX0001")).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rvBoxInfo)
        // texts lists every visible text of the row in order, so the row must show exactly these
        // two.
        assertEquals(listOf("耦合剂", "1"), TestSupport.texts(row(rv, "耦合剂")))
        assertEquals(listOf("绑带", "2"), TestSupport.texts(row(rv, "绑带")))
    }
}
