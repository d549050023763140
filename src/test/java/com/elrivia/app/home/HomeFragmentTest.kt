/*
 * Tests HomeFragment in MainActivity: its two doctor lists, a follow tap that must redraw both
 * lists, a row opening DoctorInfoActivity, and the tvListen and tvDemo entries. The file-level
 * helpers here (asUser, open, the two-argument mainTab, row, text, toast, follows) are also used
 * by DoctorInfoActivityTest.
 */
package com.elrivia.app.home

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caltezo.bean.Doctor
import com.elrivia.app.*
import com.elrivia.app.main.MainActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.server.StubServer

fun asUser() { TestSupport.server; TestSupport.reset(); TestSupport.loginAs(StubServer.USER_PHONE) }
fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(cls, intent).setup().get()
/** MainActivity on the tab [navId], and that tab's fragment view. */
fun mainTab(navId: Int, tab: Class<*>) = open(MainActivity::class.java).let { a ->
    a.findViewById<View>(navId).performClick(); TestSupport.idle()
    // The tab's fragment is picked by class and its rootView read through BaseFragment.
    a to (a.supportFragmentManager.fragments.first { tab.isInstance(it) } as com.caltezo.BaseFragment).rootView
}
/**
 * Only a row that is laid out has a view holder; for any other position this throws.
 */
fun RecyclerView.row(pos: Int): View = findViewHolderForAdapterPosition(pos)!!.itemView
fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
/**
 * Null when no toast has been shown.
 */
fun toast() = ShadowToast.getLatestToast()?.view?.let { TestSupport.texts(it).joinToString("") } // ToastUtils' own view
fun follows(doctorId: String) = TestSupport.server!!.let { s -> synchronized(s) { s.userByPhone(StubServer.USER_PHONE).follows.contains(doctorId) } }

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    @Before
    fun setUp() = asUser()

    @Test
    fun listsFollowOpenDoctorAndEntries() {
        val (a, home) = mainTab(R.id.navigation_home, HomeFragment::class.java)
        val (h, v) = listOf(R.id.rvDoctorH, R.id.rvDoctorV).map { home.findViewById<RecyclerView>(it) }
        // h needs more than one row laid out, though its adapter holds three; v must lay out all
        // five.
        TestSupport.waitFor("doctor lists") { h.childCount > 1 && v.childCount == 5 }
        assertEquals(3, h.adapter!!.itemCount)
        assertEquals(listOf("李静", "王芳", "张敏", "陈丽", "刘洋"), (0..4).map { v.row(it).text(R.id.tvDoctorName) })

        // 王芳 (doctor 2) is in both lists: following her from one redraws both buttons
        val before = follows("2")
        v.row(1).findViewById<View>(R.id.tvFollow).performClick()
        TestSupport.waitFor("follow recorded") { follows("2") != before }
        TestSupport.idle()
        // The tap toggles the follow, so the expected label depends on the state before it.
        val label = if (before) "+ 关注" else "已关注"
        assertEquals(listOf(label, label), listOf(v, h).map { it.row(1).text(R.id.tvFollow) })

        v.row(3).performClick()
        // Row 3 of v is 陈丽, whose Doctor carries doctorId 4.
        assertEquals("4", (shadowOf(a).nextStartedActivity.getSerializableExtra(DoctorInfoActivity::class.java.name) as Doctor).doctorId)
        home.findViewById<View>(R.id.tvListen).performClick()
        assertEquals(BindDevListActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        home.findViewById<View>(R.id.tvDemo).performClick()
        // Set before PlaydemoActivity is built so its player gets a length.
        mediaDurations()
        open(PlaydemoActivity::class.java, shadowOf(a).nextStartedActivity)
    }
}
