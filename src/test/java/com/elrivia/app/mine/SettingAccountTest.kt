/*
 * Robolectric tests of the account rows in Settings, run against the stub server reached through
 * TestSupport. The first test logs a fresh phone in straight over RetrofitUtils and follows the
 * change-password row to ForgetActivity. There it checks the submit checks one field at a time,
 * completes the change with a real code, and logs in with the new password. The second logs in,
 * logs out and follows the login screen's two agreement links to pages that must show the server's
 * texts. TestSupport.reset() runs before each test.
 */
package com.elrivia.app.mine

import android.text.Html
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.caltezo.network.network.RetrofitUtils
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import com.elrivia.app.main.ForgetActivity
import com.elrivia.app.main.LoginActivity
import com.elrivia.app.main.LoginSteps
import com.elrivia.app.main.LoginSteps.click
import com.elrivia.app.main.LoginSteps.type
import com.elrivia.app.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer

/** The account rows of Settings: change password, log out (then the agreement pages of the login screen). */
@RunWith(RobolectricTestRunner::class)
class SettingAccountTest {
    /**
     * The !! throws at construction if TestSupport holds no server, so every test here needs it
     * set.
     */
    private val server = TestSupport.server!!

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun changePasswordThenPasswordLoginWorks() {
        val phone = LoginSteps.freshPhone()
        RetrofitUtils.getInstance().sendCode(phone).blockingFirst()
        // lastCode is the code the stub server issued for this phone; blockingFirst makes the
        // login finish before Settings opens.
        RetrofitUtils.getInstance().login(phone, server.lastCode(phone)!!).blockingFirst()
        SPUtils.getInstance().put("phone", phone)
        val settings = LoginSteps.start(SettingActivity::class.java)
        settings.click(R.id.tvChangePwd)
        // ForgetActivity is started with the very intent Settings fired, so any extras Settings
        // adds reach it.
        val f = LoginSteps.start(ForgetActivity::class.java, shadowOf(settings).nextStartedActivity)

        val toasts = mutableListOf<String>()
        // Each submit adds the toast it raised, so the list below records the order in which the
        // screen checks its fields.
        f.click(R.id.tvSubmit); toasts += LoginSteps.toast()
        // Fields are filled one per submit: the account, a dummy code "1" that only has to be
        // non-empty, then two passwords that differ (654321 vs 654320). The last submit therefore
        // fails on the mismatch rather than on the code.
        listOf(R.id.etAccount to phone, R.id.etCode to "1", R.id.etPwd1 to "654321", R.id.etPwd2 to "654320").forEach { (id, text) ->
            f.type(id, text); f.click(R.id.tvSubmit); toasts += LoginSteps.toast()
        }
        assertEquals(listOf("请输入账号", "请输入验证码", "请输入密码", "请输入确认密码", "密码输入不一致"), toasts)

        // Only now are the passwords made equal and a real code requested and typed, so the submit
        // reaches the server.
        f.type(R.id.etPwd2, "654321")
        f.click(R.id.tvCode)
        TestSupport.waitFor("code sent") { LoginSteps.toast() == "验证码已发送" }
        f.type(R.id.etCode, server.lastCode(phone)!!)
        f.click(R.id.tvSubmit)
        assertEquals(LoginActivity::class.java.name, LoginSteps.landing(f))
        assertEquals("修改成功", LoginSteps.toast())
        // Logging in with the new password and reaching MainActivity shows the server stored the
        // change.
        assertEquals(MainActivity::class.java.name, LoginSteps.passwordLogin(phone, "654321"))
    }

    @Test
    fun logoutOpensLoginWhoseAgreementPagesShowTheServersTexts() {
        TestSupport.loginAs(StubServer.USER_PHONE)
        val s = LoginSteps.start(SettingActivity::class.java)
        // The phone row fills in asynchronously from the server, so the test waits before logging
        // out.
        TestSupport.waitFor("phone") { s.findViewById<TextView>(R.id.tvPhone).text.toString() == StubServer.USER_PHONE }
        s.click(R.id.rlOut)
        assertTrue(s.isFinishing)
        val login = LoginSteps.start(LoginActivity::class.java, shadowOf(s).nextStartedActivity)
        // Logging out leaves the stored token as an empty string.
        assertEquals("", SPUtils.getInstance().getString("token"))

        // Each entry pairs a link on the login screen with the page it must open and the server
        // text that page must show.
        for ((link, page, text) in listOf(Triple(R.id.tvYHXY, YHXYActivity::class.java, server.agreement),
                Triple(R.id.tvYSZC, YSActivity::class.java, server.privacy))) {
            login.click(link)
            val next = shadowOf(login).nextStartedActivity
            assertEquals(page.name, next.component!!.className)
            val content = LoginSteps.start(page, next).findViewById<TextView>(R.id.tvContent)
            // The page shows the server text rendered from HTML, so it is compared with
            // Html.fromHtml's plain text, waiting for the load to finish.
            TestSupport.waitFor("server text") { content.text.toString() == Html.fromHtml(text).toString() }
        }
    }
}
