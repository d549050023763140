/*
 * Tests unfollowing on FollowActivity with a new user whose follow list is seeded on the stub
 * server. editing waits until the count line matches the seeded ids, then enters edit mode and
 * returns the list. Tapped rows become the selection and cancel unfollows them. One case makes one
 * of two unfollows fail; another empties the list so the empty view shows.
 */
package com.elrivia.app.mine

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.elrivia.app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer
import java.time.Duration

class FollowActivityTest : MineTest() {
    /**
     * Set by editing; the tests read it afterwards to check the server's follow list.
     */
    private lateinit var u: StubServer.User

    /** A new user following [ids], on FollowActivity in edit mode. */
    private fun editing(vararg ids: String): Pair<FollowActivity, RecyclerView> {
        u = freshUser()
        // Changed under the server's lock, like the later reads and writes of the follow list.
        synchronized(server) { u.follows += ids }
        val a = start(FollowActivity::class.java)
        waitFor("list") { a.text(R.id.tvCount) == "已关注${ids.size}名" }
        a.click(R.id.tvStatus)
        return a to a.findViewById(R.id.rvFollow)
    }

    @Test
    fun unfollowingSelectedDoctorsUpdatesListAndCount() {
        val (a, rv) = editing("1", "2", "3")
        // Rows 0 and 2 select doctors 1 and 3, which leaves doctor 2 followed.
        laidOut(rv).getChildAt(0).performClick()
        laidOut(rv).getChildAt(2).performClick()
        assertEquals("已选 2 名", a.text(R.id.tvSelectCount))
        a.click(R.id.tvCancel)
        waitFor("unfollowed") { a.text(R.id.tvCount) == "已关注1名" }
        assertEquals(setOf("2"), synchronized(server) { u.follows.toSet() })
        assertEquals(listOf(server.doctors["2"]!!.name), List(laidOut(rv).childCount) { rv.getChildAt(it).text(R.id.tvName) })
    }

    @Test
    fun aFailedCancelStillShowsTheDoctorsAlreadyUnfollowed() {
        val (a, rv) = editing("1", "2", "3")
        laidOut(rv).getChildAt(0).performClick()
        laidOut(rv).getChildAt(2).performClick()
        synchronized(server) { u.follows -= "3" } // unfollowed elsewhere: the second cancel fails
        a.click(R.id.tvCancel)
        // Doctor 1 is removed and doctor 3's cancel fails, so two remain: doctors 2 and 3, with
        // doctor 3 still selected.
        waitFor("unfollowed") { a.text(R.id.tvCount) == "已关注2名" }
        assertEquals(listOf("2", "3").map { server.doctors[it]!!.name }, List(laidOut(rv).childCount) { rv.getChildAt(it).text(R.id.tvName) })
        assertEquals("已选 1 名", a.text(R.id.tvSelectCount))
    }

    @Test
    fun cancelNeedsASelectionAndAnEmptiedListShowsTheEmptyView() {
        val (a, rv) = editing("4")
        // With nothing selected, cancel only shows a toast.
        a.click(R.id.tvCancel)
        assertEquals("请选择", toast())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        laidOut(rv).getChildAt(0).performClick()
        a.click(R.id.tvCancel)
        waitFor("empty view") { a.findViewById<View>(R.id.vEmpty).visibility == View.VISIBLE }
        // Both edit bars are hidden once the list is empty.
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.llEdit, R.id.llCancel).map { a.findViewById<View>(it).visibility })
    }
}
