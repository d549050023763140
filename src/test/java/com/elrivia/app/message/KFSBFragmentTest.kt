package com.elrivia.app.message

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caltezo.view.BackTitleBarView
import com.elrivia.app.*
import com.elrivia.app.home.*
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.simple.SimpleComponent
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KFSBFragmentTest {
    @Before
    fun setUp() = asUser()

    @Test
    fun consultTabListsFollowsReloadsAndOpensConversations() {
        val (a, f) = mainTab(R.id.navigation_khsb, KFSBFragment::class.java)
        val (h, v, recent) = listOf(R.id.rvDoctorH, R.id.rvDoctorV, R.id.rvDoctorF).map { f.findViewById<RecyclerView>(it) }
        TestSupport.waitFor("three lists") { h.childCount > 1 && v.childCount == 5 && recent.childCount > 0 }
        assertEquals(3, h.adapter!!.itemCount)
        assertEquals("李静", recent.row(0).text(R.id.tvDoctor)) // the seeded user's earlier consultation

        // a row draws the server's follow state: grey when followed, else orange (white in the famous list)
        fun drawn(list: RecyclerView, pos: Int, id: String) = list.findViewHolderForAdapterPosition(pos)?.itemView?.findViewById<TextView>(R.id.tvF)
            ?.currentTextColor == if (follows(id)) 0xFFD2D5D9.toInt() else if (list == h) -1 else 0xFFFF6E0E.toInt()
        fun follow(list: RecyclerView, pos: Int, id: String) {
            val before = follows(id)
            list.row(pos).findViewById<View>(R.id.tvF).performClick()
            TestSupport.waitFor("follow of $id") { follows(id) != before && drawn(list, pos, id) }
        }
        val settle = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) } // the spinner closes after 2 s
        // the same doctor's rows in the other lists are other objects: only a reload redraws them
        val srl = f.findViewById<SmartRefreshLayout>(R.id.srl)
        follow(v, 2, "3")
        follow(recent, 0, "1")
        srl.autoRefresh()
        TestSupport.waitFor("refresh") { drawn(v, 0, "1") && drawn(h, 0, "1") }
        settle()

        follow(h, 1, "2")
        val s = TestSupport.server!!
        synchronized(s) { // seven more doctors: a second page of two
            for (n in 6..12) s.doctors["$n"] = StubServer.DoctorRec().also { d ->
                StubServer.DoctorRec::class.java.fields.forEach { it.set(d, it.get(s.doctors["5"])) }; d.id = "$n" }
        }
        // the layout has no footer, and the library starts load more only with one: give it a plain one
        srl.setRefreshFooter(object : SimpleComponent(a, null, 0), RefreshFooter {})
        TestSupport.idle()
        assertTrue(srl.autoLoadMore())
        settle()
        // load more asks the next page and appends it
        TestSupport.waitFor("load more") { v.adapter!!.itemCount == 7 }

        f.findViewById<BackTitleBarView>(R.id.btbv).getIvRight().performClick()
        assertEquals(ConversationActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
