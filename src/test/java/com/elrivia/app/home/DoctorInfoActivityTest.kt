/*
 * Drives DoctorInfoActivity against StubServer: its details, chips and follow button, and the
 * paid-consultation path through WeChat. The file-level helpers open the screen from a Doctor
 * parsed from JSON and wait for its name, find the newest popup holding a view, look up the seeded
 * user's open order with a doctor, and hand a WeChat pay answer to WXPayEntryActivity through
 * MMessageActV2. SPUtils "payStatus" links the two screens: the answer writes it, and a pause and
 * resume of the doctor screen reads it, shows the result popup and empties it.
 */
package com.elrivia.app.home

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPUtils
import com.caltezo.bean.Doctor
import com.elrivia.app.*
import com.elrivia.app.wxapi.WXPayEntryActivity
import com.google.gson.Gson
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.server.StubServer
import java.time.Duration

/** DoctorInfoActivity for doctor [id] as the lists open it, once its details have arrived. */
fun openDoctor(id: String, name: String) = Robolectric.buildActivity(DoctorInfoActivity::class.java, Intent().putExtra(
    DoctorInfoActivity::class.java.name, Gson().fromJson("""{"doctorId":"$id","followType":"0"}""", Doctor::class.java))).setup().also { c ->
    TestSupport.waitFor("details of $name") { c.get().window.decorView.text(R.id.tvUserName) == name }
}
/**
 * Searches the shown dialogs from the newest back for a showing one that holds [id], so a later
 * dialog without that view is passed over.
 */
fun popupWith(id: Int): View {
    fun find() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }
    TestSupport.waitFor("popup") { find() != null }
    return find()!!.window!!.decorView
}
/**
 * The seeded user's latest order with [doctorId] whose endTime is 0, read under the server's lock;
 * null when there is none.
 */
fun openOrder(doctorId: String) = TestSupport.server!!.let { s ->
    synchronized(s) { s.orders.values.lastOrNull { it.userId == s.userByPhone(StubServer.USER_PHONE).userId && it.doctorId == doctorId && it.endTime == 0L } }
}
/** 咨询 without an active consultation: the pay sheet, its pay button, thePayee, the PayReq to WeChat. */
fun consultAndPay(a: DoctorInfoActivity, doctorId: String): StubServer.Order {
    a.findViewById<View>(R.id.tvZX).performClick()
    popupWith(R.id.tvPay).findViewById<View>(R.id.tvPay).performClick()
    // A null order or an empty prepayId both count as not placed yet.
    TestSupport.waitFor("order placed") { openOrder(doctorId)?.prepayId?.isNotEmpty() == true }
    return openOrder(doctorId)!!
}
/** WeChat's answer to a payment, sent to the app's WXPayEntryActivity as WeChat sends it. */
fun wechatAnswers(errCode: Int) {
    val app = RuntimeEnvironment.getApplication()
    val resp = Bundle().also { PayResp().apply { this.errCode = errCode }.toBundle(it); it.putString("wx_token_key", "com.tencent.mm.openapi.token") }
    MMessageActV2.send(app, MMessageActV2.Args().apply {
        targetPkgName = app.packageName; targetClassName = WXPayEntryActivity::class.java.name; bundle = resp; content = "weixin://sendresp"
    })
    // The intent that send started is built into WXPayEntryActivity; create() alone is enough for
    // it to write payStatus.
    Robolectric.buildActivity(WXPayEntryActivity::class.java, shadowOf(app).nextStartedActivity).create()
}

@RunWith(RobolectricTestRunner::class)
class DoctorInfoActivityTest {
    @Before
    fun setUp() = asUser()

    @Test
    fun showsDetailsAndChipsAndFollows() {
        val a = openDoctor("4", "陈丽").get().window.decorView
        assertEquals(listOf("围产医学科", "免费咨询"), listOf(a.text(R.id.tvDoctorDeparment), a.text(R.id.tvZX)))
        assertEquals(3, a.findViewById<RecyclerView>(R.id.rvDoctorJN).adapter!!.itemCount)
        a.findViewById<View>(R.id.tvFollow).performClick()
        TestSupport.waitFor("followed") { a.text(R.id.tvFollow) == "已关注" }
        // The server's record for the user, not only the label, must show the follow.
        assertTrue(follows("4"))
    }

    @Test
    fun unpaidConsultGoesToWeChatAndThePurchaseCheckHolds() {
        val c = openDoctor("5", "刘洋")
        assertFalse(consultAndPay(c.get(), "5").paid)
        val payStatus = { SPUtils.getInstance().getString("payStatus") }
        assertEquals("", payStatus()) // no WeChat app: no answer

        wechatAnswers(-1)
        assertEquals("-1", payStatus())
        // The pause and resume is what makes the screen read payStatus.
        c.pause().resume()
        // After showing the failure the screen has emptied payStatus.
        assertEquals(listOf("支付失败", ""), listOf(popupWith(R.id.tvPayStatus).text(R.id.tvPayStatus), payStatus()))

        // a success answer for an order the server holds unpaid: the server refuses and 咨询 opens no chat
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        wechatAnswers(0)
        c.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) // 咨询 shows after 5 s
        popupWith(R.id.tvPayStatus).findViewById<View>(R.id.tvReturn).performClick()
        TestSupport.waitFor("server answer") { toast() == "订单未支付" }
        // Real time and an idle let a late answer start an activity before the check that none was
        // started.
        Thread.sleep(1000)
        TestSupport.idle()
        assertNull(shadowOf(c.get()).nextStartedActivity)
        assertFalse(openOrder("5")!!.paid)
    }
}
