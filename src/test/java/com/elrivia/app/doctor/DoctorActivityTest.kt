/*
 * Tests the doctor home screen against the stub server. The tests seed the server directly, under
 * its lock, with new patients who have paid orders, one consultation ongoing and one ended. The
 * first test sends IM messages as a patient, then stores the doctor's login. It checks the header,
 * both rows, the chat intent with its stop flag, and two navigation clicks. The second test forces
 * the IM into a logged-out state by reflection and expects the screen to log in again from stored
 * values. settle and row are also imported by other test packages.
 */
package com.elrivia.app.doctor

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import com.elrivia.app.message.ChatActivity
import com.elrivia.app.mine.SettingActivity
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.qcloud.tim.uikit.TUIKit
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.server.StubServer
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/** Lets the refresh spinner, layouts and answers run. */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))

/** The visible row of [rv] that shows [text]. */
fun row(rv: RecyclerView, text: String): View {
    // Each pass first settles 700 ms of looper time. Only laid-out children are scanned, so rows
    // scrolled off screen are never found, hence the tall screens.
    TestSupport.waitFor("row $text") { settle(); (0 until rv.childCount).any { text in TestSupport.texts(rv.getChildAt(it)) } }
    // Scans again after the wait. If several rows show the text, the first child in layout order
    // is returned.
    return (0 until rv.childCount).map { rv.getChildAt(it) }.first { text in TestSupport.texts(it) }
}

/** A tall screen, so that every order row is laid out. */
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner::class)
class DoctorActivityTest {
    /**
     * The !! fails when app.server.url is set from outside, because TestSupport then starts no
     * server, and the seeding below needs one in this JVM.
     */
    private val server = TestSupport.server!!

    /**
     * No login is stored here: each test stores its own after seeding.
     */
    @Before
    fun setUp() = TestSupport.reset()

    /** A new patient of the seeded doctor with a paid consultation (test code flips it paid), ended or ongoing. */
    private fun patient(name: String, ended: Boolean): StubServer.User = synchronized(server) {
        // The id, phone and IM account all derive from the name, so the chat ids checked below can
        // be compared with imAccount.
        val u = StubServer.User().apply { userId = "p7$name"; phone = "p7$name"; nickName = name; imAccount = "im_p7$name"; usersig = "s" }
        server.users[u.userId] = u
        server.orders[u.userId] = StubServer.Order().apply {
            // doctorId "1" ties the order to the seeded doctor, whose IM account is expected to be
            // "doctor_1".
            id = u.userId; userId = u.userId; doctorId = "1"; amount = "9.90"; paid = true
            // Paid one hour ago. An ended order gets an endTime one second after payment; an
            // ongoing one leaves endTime unset.
            payTime = System.currentTimeMillis() - 3_600_000; createTime = payTime; if (ended) endTime = payTime + 1000
        }
        u
    }

    /**
     * Logs in to the IM as any id and fails the test on error. It then idles so the callback runs.
     */
    private fun imLogin(id: String) = TUIKit.login(id, "s", object : IUIKitCallBack {
        override fun onSuccess(data: Any?) {}
        override fun onError(module: String, errCode: Int, errMsg: String) = error(errMsg)
    }).also { TestSupport.idle() }

    @Test
    fun headerOrdersWithConversationsOpenChatIncomeAndSettings() {
        // The nanoTime suffix keeps each run's patients distinct, because the server lives for the
        // whole JVM.
        val talking = patient("Ongoing${System.nanoTime()}", false)
        val done = patient("Ended${System.nanoTime()}", true)
        // Messages are sent as the ongoing patient before the doctor logs in, so the doctor's
        // conversation has a last message to show.
        imLogin(talking.imAccount)
        // Sends two messages ending in 0 and 1. Only the later one is kept, for its timestamp.
        val sent = (0..1).map { V2TIMManager.getInstance().sendC2CTextMessage("胎动少了$it", "doctor_1", null) }.last()
        TestSupport.loginAs(StubServer.DOCTOR_PHONE)
        val a = Robolectric.buildActivity(DoctorActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rvUserList)

        val ongoing = row(rv, talking.nickName)
        assertEquals("李静", a.findViewById<TextView>(R.id.tvUserType).text)
        // The income must be a positive two-decimal amount without a leading zero: "12.50"
        // matches, "0.50" does not.
        assertTrue(a.findViewById<TextView>(R.id.tvSR).text.matches(Regex("[1-9]\\d*\\.\\d\\d")))
        assertTrue(a.findViewById<TextView>(R.id.tvFKPrice).text.startsWith("待发放金额："))
        // IM timestamps are in seconds, so they are scaled to milliseconds and formatted in the
        // JVM's default time zone.
        val at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(sent.timestamp * 1000))
        // The ongoing row must show exactly these five texts in order, ending with the later
        // message and its send time.
        assertEquals(listOf("2", "咨询中", talking.nickName, "胎动少了1", at), TestSupport.texts(ongoing))
        assertEquals(listOf("已结束", done.nickName, "咨询结束"), TestSupport.texts(row(rv, done.nickName)).take(3))

        ongoing.findViewById<View>(R.id.rlItem).performClick()
        val chat = shadowOf(a).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        val info = chat.getSerializableExtra("chart") as ChatInfo
        assertEquals(listOf(talking.nickName, talking.imAccount, talking.imAccount, "doctor_1"),
            listOf(info.chatName, info.id, info.userIMId, info.doctorIMId))
        // An ongoing consultation opens its chat with isStop true, and the same flag is stored in
        // preferences.
        assertTrue(info.isStop && SPUtils.getInstance().getBoolean("isStop"))
        row(rv, done.nickName).findViewById<View>(R.id.rlItem).performClick()
        // The ended consultation opens its chat with isStop false.
        assertTrue(!(shadowOf(a).nextStartedActivity.getSerializableExtra("chart") as ChatInfo).isStop)

        a.findViewById<View>(R.id.tvOrder).performClick()
        assertEquals(DoctorOderActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.findViewById<View>(R.id.ivSetting).performClick()
        assertEquals(SettingActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun logsInToTheImFromStoredValuesWhenLoggedOut() {
        TestSupport.loginAs(StubServer.DOCTOR_PHONE)
        val im = V2TIMManager.getInstance()
        imLogin("someone_else") // then the IM drops the login, as after a restart
        // Sets the private status field under the manager's lock, so the screen finds a logged-out
        // IM without any logout call.
        synchronized(im) { V2TIMManager::class.java.getDeclaredField("loginStatus").apply { isAccessible = true }.setInt(im, V2TIMManager.V2TIM_STATUS_LOGOUT) }
        Robolectric.buildActivity(DoctorActivity::class.java).setup()
        // The login completes asynchronously, so the test idles until the status reads logged in.
        // The account must then be the doctor's stored one, not someone_else.
        TestSupport.waitFor("IM login") { im.loginStatus == V2TIMManager.V2TIM_STATUS_LOGINED }
        assertEquals("doctor_1", im.loginUser)
    }
}
