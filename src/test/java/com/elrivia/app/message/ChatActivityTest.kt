/*
 * Runs one paid consultation end to end between the seeded user and doctor against the stub
 * server. The doctor's conversation list and chat are opened first, under the doctor's IM login.
 * The test then switches to the user, orders and pays, and follows the payment popup into the
 * chat. A sent message must appear on all three screens. Ending the chat must set the order's end
 * time and give the doctor exactly one notice, and the user's list must reopen the ended chat with
 * its history but no input row.
 */
package com.elrivia.app.message

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.elrivia.app.*
import com.elrivia.app.TestSupport.texts
import com.elrivia.app.home.*
import com.tencent.qcloud.tim.uikit.modules.chat.ChatLayout
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo
import com.tencent.qcloud.tim.uikit.modules.conversation.ConversationLayout
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.server.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    @Before
    fun setUp() { TestSupport.server; TestSupport.reset() }

    @Test
    fun paidConsultationChatsEndsAndReopensFromTheConversationList() {
        val s = TestSupport.server!!
        val (userIm, doctorIm) = listOf(StubServer.USER_PHONE, StubServer.DOCTOR_PHONE).map { s.userByPhone(it).imAccount }
        // the doctor's side, opened while the doctor is the IM login: the conversation list and the chat with the user
        TestSupport.loginAs(StubServer.DOCTOR_PHONE)
        val doctorList = open(ConversationActivity::class.java)
        val chart = ChatInfo().apply { id = userIm; userIMId = userIm; doctorIMId = doctorIm; isStop = true; chatName = "user" }
        // This chat is created and destroyed at once. The end-notice count checked later must stay
        // at one, so the destroyed chat must not react to the end.
        Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("chart", chart)).setup().destroy() // opened and closed again
        val doctorChat = open(ChatActivity::class.java, Intent().putExtra("chart", chart))

        asUser()
        val info = openDoctor("1", "李静")
        val order = consultAndPay(info.get(), "1")
        // The order is also read by the server, so it is changed under the server's lock, as the
        // later end-time check is.
        synchronized(s) { order.paid = true } // by test code alone
        wechatAnswers(0)
        // Pausing and resuming lets the screen see the paid order; the popup showing the status is
        // expected right after.
        info.pause().resume()
        assertEquals("支付成功", popupWith(R.id.tvPayStatus).text(R.id.tvPayStatus))
        // Five seconds of looper time let the popup's posted work run before its return button is
        // tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        popupWith(R.id.tvPayStatus).findViewById<View>(R.id.tvReturn).performClick()
        TestSupport.waitFor("chat opened") { shadowOf(info.get()).peekNextStartedActivity() != null }
        val chat = open(ChatActivity::class.java, shadowOf(info.get()).nextStartedActivity)

        val input = chat.findViewById<ChatLayout>(R.id.clChat).inputLayout
        (input.llInputLayout.getChildAt(1) as EditText).setText("胎动减少怎么办")
        input.llInputLayout.getChildAt(2).performClick()
        TestSupport.idle()
        // The message must reach the user's chat, the doctor's open chat and the doctor's
        // conversation list.
        for (screen in listOf(chat, doctorChat, doctorList)) assertTrue(texts(screen.window.decorView).contains("胎动减少怎么办"))

        input.getTVStop().performClick()
        popupWith(R.id.tvYes).findViewById<View>(R.id.tvYes).performClick()
        // Both conditions must hold: the chat closing and the server recording a positive end
        // time.
        TestSupport.waitFor("consultation ended") { chat.isFinishing && synchronized(s) { order.endTime > 0 } }
        val notices = { ShadowDialog.getShownDialogs().count { texts(it.window!!.decorView).any { t -> "您的咨询已经结束咨询" in t } } }
        TestSupport.waitFor("end notice at the doctor") { notices() > 0 }
        assertEquals(1, notices()) // none from the closed chat

        // the user's conversation list: a tap reopens the ended chat without its input row
        val mine = open(ConversationActivity::class.java)
        TestSupport.idle()
        mine.findViewById<ConversationLayout>(R.id.clConversation).conversationList.row(0).performClick()
        val reopen = shadowOf(mine).nextStartedActivity
        // The reopened chart names the doctor's IM account, because the list row is on the user's
        // side.
        assertEquals(doctorIm, (reopen.getSerializableExtra("chart") as ChatInfo).id)
        val again = open(ChatActivity::class.java, reopen)
        // The ended chat comes back with its input row hidden, but the earlier message is still
        // shown.
        assertEquals(View.GONE, again.findViewById<ChatLayout>(R.id.clChat).inputLayout.llInputLayout.visibility)
        assertTrue(texts(again.window.decorView).contains("胎动减少怎么办"))
    }
}
