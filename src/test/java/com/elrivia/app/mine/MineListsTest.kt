/*
 * Checks that the record, consultation, message and about screens show what the stub server holds
 * for the seeded user. Each screen is started directly and its row texts are compared with the
 * server's data. The empty case clears the server's system messages and restores them afterwards.
 */
package com.elrivia.app.mine

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import org.junit.Assert.*
import org.junit.Test
import stub.server.StubServer

/** XFActivity, ZXActivity, MessageActivity and AboutActivity show the server's data. */
class MineListsTest : MineTest() {

    /**
     * Waits until the adapter has items, lays the list out so its rows exist, then collects their
     * texts.
     */
    private fun rows(a: Activity, id: Int): List<String> {
        val rv = a.findViewById<RecyclerView>(id)
        waitFor("rows") { rv.adapter!!.itemCount > 0 }
        return TestSupport.texts(laidOut(rv))
    }

    @Test
    fun recordsMessagesAndAboutShowTheServersData() {
        TestSupport.loginAs(StubServer.USER_PHONE) // seeded with one paid consultation of doctor 1
        val d = server.doctors["1"]!!
        assertTrue(rows(start(XFActivity::class.java), R.id.rvXF).containsAll(listOf("在线咨询-${d.name}", "29.90")))
        assertTrue(rows(start(ZXActivity::class.java), R.id.rvZX).containsAll(listOf(d.name, d.hospital, "￥29.90")))
        val msg = start(MessageActivity::class.java)
        val first = server.systemMessages[0]
        // The first three texts are a fixed title, then the first message's time and its text.
        assertEquals(listOf("系统通知", first["updateTime"], first["updateInformation"]), rows(msg, R.id.rvMessage).take(3))
        val row = msg.findViewById<RecyclerView>(R.id.rvMessage).getChildAt(0).apply { performClick() }
        // Tapping a row leaves its content view hidden.
        assertEquals(View.GONE, row.findViewById<View>(R.id.tvContent).visibility)
        val about = start(AboutActivity::class.java)
        waitFor("about") { about.text(R.id.tvContent) == server.about }
        assertEquals(listOf("座机 0571-88886666", "电话 400-800-1234"), listOf(about.text(R.id.tvLandline), about.text(R.id.tvTel)))
    }

    @Test
    fun noSystemMessagesShowsTheEmptyView() {
        TestSupport.loginAs(StubServer.USER_PHONE)
        // A copy is taken before clearing, so the finally block can restore the shared server's
        // messages for later tests.
        val saved = synchronized(server) { ArrayList(server.systemMessages).also { server.systemMessages.clear() } }
        try {
            val msg = start(MessageActivity::class.java)
            waitFor("empty view") { msg.findViewById<View>(R.id.vEmpty).visibility == View.VISIBLE }
        } finally {
            synchronized(server) { server.systemMessages.addAll(saved) }
        }
    }
}
