/*
 * Tests of the WeChat login path with no WeChat app installed. The first test checks that the
 * login icon's request resolves to nothing. It then has the SDK build WeChat's reply, starts
 * WXEntryActivity with it, and catches the SendAuth.Resp that the activity posts on EventBus.
 * bind() takes an unbound WeChat account from BindPhoneActivity through BindCodeActivity to
 * whatever screen the app lands on. The last two tests check the bound user, the IM login, the
 * server's binding lookup and the landing screen on later starts.
 */
package com.elrivia.app.wxapi

import android.content.Intent
import android.os.Bundle
import com.caltezo.network.network.RetrofitUtils
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import com.elrivia.app.doctor.DoctorActivity
import com.elrivia.app.main.BindCodeActivity
import com.elrivia.app.main.BindPhoneActivity
import com.elrivia.app.main.LoginActivity
import com.elrivia.app.main.LoginSteps
import com.elrivia.app.main.LoginSteps.click
import com.elrivia.app.main.LoginSteps.type
import com.elrivia.app.main.MainActivity
import com.google.gson.Gson
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
    /** Takes the answer first and stops it there: the login screen would next call WeChat's own host. */
    class Catcher {
        var code: String? = null
        /**
         * Priority 1 runs this subscriber before those at the default priority 0.
         * cancelEventDelivery is only allowed from a POSTING-mode subscriber on the posting
         * thread, which this default subscriber is.
         */
        @Subscribe(priority = 1)
        fun on(resp: SendAuth.Resp) {
            code = resp.code
            EventBus.getDefault().cancelEventDelivery(resp)
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun iconGoesNowhereAndTheAuthAnswerIsPostedForTheLoginScreen() {
        val login = LoginSteps.start(LoginActivity::class.java)
        login.click(R.id.ivWX)
        // The SDK's request is addressed to the WeChat app, which is not installed: nothing answers it.
        val request = shadowOf(login).nextStartedActivity
        assertEquals("com.tencent.mm", request.component!!.packageName)
        // Nothing in the package manager resolves the request, which confirms no WeChat app
        // answers it.
        assertNull(login.packageManager.resolveActivity(request, 0))

        // The response is serialized into a Bundle the way the SDK carries it between apps.
        val resp = Bundle().also { SendAuth.Resp().apply { code = "wx-code-1" }.toBundle(it) }
        // MMessageActV2.send starts an intent aimed at WXEntryActivity, as WeChat's reply would
        // arrive. The loop below picks that intent out of the started activities.
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName; targetClassName = WXEntryActivity::class.java.name
            bundle = resp; content = "weixin://sendresp"
        })
        // WeChat's answer as the SDK sends it, with the token WeChat adds.
        val answer = generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.component!!.className == WXEntryActivity::class.java.name }
            .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
        // The catcher is registered before the activity is created, so a post made during onCreate
        // is heard.
        val catcher = Catcher().also { EventBus.getDefault().register(it) }
        try {
            // Only create() runs: the code must be posted and the activity finishing by the end of
            // onCreate.
            val entry = Robolectric.buildActivity(WXEntryActivity::class.java, answer).create().get()
            assertEquals("wx-code-1", catcher.code)
            assertTrue(entry.isFinishing)
        } finally {
            // EventBus.getDefault() is process-wide, so the catcher is unregistered even on
            // failure to keep it out of later tests.
            EventBus.getDefault().unregister(catcher)
        }
    }

    /** From the point the login screen hands over an unbound WeChat account (its JSON extra); the screen it lands on. */
    private fun bind(phone: String): String {
        val server = TestSupport.server!!
        val json = Gson().toJson(mapOf("type" to "1", "openid" to "o-$phone", "unionid" to "u-$phone",
            "headimgurl" to "", "nickname" to "微信妈妈", "sex" to "2"))
        val p = LoginSteps.start(BindPhoneActivity::class.java,
            Intent(app, BindPhoneActivity::class.java).putExtra(BindPhoneActivity::class.java.name, json))
        p.type(R.id.etPhone, phone)
        p.click(R.id.tvNext)
        // The code page starts only after the server answers the phone step, so the test waits for
        // it.
        TestSupport.waitFor("code page") { shadowOf(p).peekNextStartedActivity() != null }
        val c = LoginSteps.start(BindCodeActivity::class.java, shadowOf(p).nextStartedActivity)
        // The code typed in is the one the stub server issued for this phone.
        c.type(R.id.etCode, server.lastCode(phone)!!)
        c.click(R.id.tvConfirm)
        return LoginSteps.landing(c)
    }

    @Test
    fun bindingAPhoneMakesTheUserLogsInToImAndLandsOnMain() {
        val server = TestSupport.server!!
        val phone = LoginSteps.freshPhone()
        assertEquals(MainActivity::class.java.name, bind(phone))

        val user = server.userByPhone(phone)
        // openid, unionid and nickname come from the JSON passed to bind().
        assertEquals(listOf("o-$phone", "u-$phone", "微信妈妈", "1"), listOf(user.openid, user.unionid, user.nickName, user.identity))
        // The IM SDK's logged-in user must be the account the server stored for this user.
        assertEquals(user.imAccount, V2TIMManager.getInstance().loginUser)
        // The next WeChat login finds the binding.
        val again = RetrofitUtils.getInstance().isBindWX("o-$phone", "u-$phone").blockingFirst().data
        assertEquals(listOf("1", user.userId), listOf(again.type, again.userId))
        // A later start logs in to the IM with what the binding stored and lands there again.
        assertEquals(MainActivity::class.java.name, LoginSteps.laterStart())
    }

    @Test
    fun aDoctorsBindingLandsOnDoctorActivityOnLaterStartsToo() {
        assertEquals(DoctorActivity::class.java.name, bind(StubServer.DOCTOR_PHONE))
        // The doctor's phone lands on DoctorActivity both right after binding and on a later
        // start.
        assertEquals(DoctorActivity::class.java.name, LoginSteps.laterStart())
    }
}
