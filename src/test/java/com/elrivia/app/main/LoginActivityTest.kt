/*
 * Tests LoginActivity against StubServer: code login of a new phone, password login routed by the
 * account's identity, and the input checks that stop a login before anything is sent. LoginSteps
 * holds the shared steps: typing, tapping after 700 ms of looper time, filling the password form,
 * unique phone numbers, toast text, and the class of the screen an activity starts. laterStart
 * runs SplashActivity again with the stored values kept.
 */
package com.elrivia.app.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.caltezo.network.network.RetrofitUtils
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import com.elrivia.app.channel.ChannelActivity
import com.elrivia.app.doctor.DoctorActivity
import com.tencent.imsdk.v2.V2TIMManager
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
import org.robolectric.shadows.ShadowToast
import com.elrivia.app.main.LoginSteps.click
import com.elrivia.app.main.LoginSteps.fillPasswordLogin
import com.elrivia.app.main.LoginSteps.type
import stub.server.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val server = TestSupport.server!!

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun codeLoginMakesANewUserAndLandsOnMain() {
        val phone = LoginSteps.freshPhone()
        val a = LoginSteps.start(LoginActivity::class.java)
        a.type(R.id.etAccount, phone)
        a.click(R.id.tvState)
        TestSupport.waitFor("code sent") { LoginSteps.toast() == "验证码已发送" }
        val button = a.findViewById<TextView>(R.id.tvState)
        // The send button counts down from 60s and stays disabled meanwhile.
        assertEquals("60s" to false, button.text.toString() to button.isEnabled)
        a.findViewById<CheckBox>(R.id.cbXY).isChecked = true

        val code = server.lastCode(phone)!!
        // A code sure to differ from the one sent: 111111 if 000000 was sent, else 000000.
        a.type(R.id.etPwd, if (code == "000000") "111111" else "000000")
        a.click(R.id.tvLogin)
        TestSupport.waitFor("wrong code answer") { LoginSteps.toast() == "验证码错误" }
        assertNull(shadowOf(a).nextStartedActivity)

        a.type(R.id.etPwd, code)
        a.click(R.id.tvLogin)
        assertEquals(MainActivity::class.java.name, LoginSteps.landing(a))
        val user = server.userByPhone(phone)
        val sp = SPUtils.getInstance()
        // The stored values come from the server's user; identity 1 is the one that led to
        // MainActivity.
        assertEquals(listOf("1", user.userId, phone, user.token, user.imAccount, user.usersig),
            listOf("identity", "userId", "phone", "token", "imUserId", "usersig").map { sp.getString(it) })
        assertEquals(user.imAccount, V2TIMManager.getInstance().loginUser)
        // A code logs in once.
        assertEquals("请先获取验证码", RetrofitUtils.getInstance().login(phone, code).blockingFirst().msg)
    }

    @Test
    fun passwordLoginLandsByIdentity() {
        assertEquals(DoctorActivity::class.java.name, LoginSteps.passwordLogin(StubServer.DOCTOR_PHONE, StubServer.PASSWORD))
        assertEquals(server.userByPhone(StubServer.DOCTOR_PHONE).imAccount, V2TIMManager.getInstance().loginUser)
        assertEquals(ChannelActivity::class.java.name, LoginSteps.passwordLogin(StubServer.AGENT_PHONE, StubServer.PASSWORD))
        // An agent login also stores the agent's id.
        assertEquals("A1001", SPUtils.getInstance().getString("agentId"))

        val a = LoginSteps.start(LoginActivity::class.java)
        a.fillPasswordLogin(StubServer.DOCTOR_PHONE, "wrong1")
        TestSupport.waitFor("wrong password answer") { LoginSteps.toast() == "账号或密码错误" }
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun loginChecksToastAndSendNothing() {
        val phone = LoginSteps.freshPhone()
        val a = LoginSteps.start(LoginActivity::class.java)
        val toasts = mutableListOf<String>()
        // Each tap's toast is read right after it, so the list keeps their order.
        a.click(R.id.tvState); toasts += LoginSteps.toast()
        a.click(R.id.tvLogin); toasts += LoginSteps.toast()
        a.type(R.id.etAccount, phone)
        a.click(R.id.tvLogin); toasts += LoginSteps.toast()
        a.type(R.id.etPwd, "123456")
        a.click(R.id.tvLogin); toasts += LoginSteps.toast()
        a.click(R.id.tvDoctor)
        // After tvDoctor switches to password login, the same tap now asks for the password.
        a.click(R.id.tvLogin); toasts += LoginSteps.toast()
        // Real time plus an idle let any late server answer show; the last toast must still be the
        // password prompt.
        Thread.sleep(300); TestSupport.idle()
        assertEquals(listOf("请输入手机号", "请输入手机号", "请输入验证码", "请勾选用户服务协议", "请输入密码"), toasts)
        assertEquals("请输入密码", LoginSteps.toast())
        // No code was ever issued for this phone.
        assertNull(server.lastCode(phone))
        assertNull(shadowOf(a).nextStartedActivity)
    }
}

object LoginSteps {
    fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    /** Taps a view after the 600 ms click guard has passed. */
    fun Activity.click(id: Int) {
        // 700 ms of looper time clears the 600 ms guard even for taps in a row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        findViewById<View>(id).performClick()
        // Idle after the tap so the work it posted runs before the caller checks.
        TestSupport.idle()
    }

    fun Activity.fillPasswordLogin(phone: String, password: String) {
        click(R.id.tvDoctor)
        type(R.id.etAccount, phone)
        type(R.id.etPwd, password)
        // Without the agreement box checked, login stops at a toast.
        findViewById<CheckBox>(R.id.cbXY).isChecked = true
        click(R.id.tvLogin)
    }

    /**
     * Starts from the clock modulo 10 000 000, at most seven digits: with seq 1234567 the next
     * phone is 13901234568, eleven digits once %08d pads it.
     */
    private var seq = System.currentTimeMillis() % 10_000_000

    fun freshPhone() = "139" + String.format("%08d", ++seq)

    /** The latest toast's text (ToastUtils shows it in its own view). */
    fun toast(): String = ShadowToast.getLatestToast()?.view?.let { TestSupport.texts(it).joinToString("") } ?: ""

    /**
     * The idle after setup runs what creation posted.
     */
    fun <T : Activity> start(cls: Class<out T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { TestSupport.idle() }

    /** The class of the screen the activity starts next (waiting for the server and the IM). */
    fun landing(from: Activity): String {
        // peek first, so the intent stays queued for the next line to take.
        TestSupport.waitFor("next screen") { shadowOf(from).peekNextStartedActivity() != null }
        return shadowOf(from).nextStartedActivity.component!!.className
    }

    /** A later start (a new process: privacy accepted, location granted, IM logged out, the stored values kept). */
    fun laterStart(): String {
        SPUtils.getInstance("ys").put("ys", true)
        // loginStatus is private, so reflection sets the logged-out status on the IM singleton.
        V2TIMManager::class.java.getDeclaredField("loginStatus").apply { isAccessible = true }
            .setInt(V2TIMManager.getInstance(), V2TIMManager.V2TIM_STATUS_LOGOUT)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // 600 ms of looper time for the splash to finish and start its next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    /**
     * Starts a fresh LoginActivity, fills the password form and returns the screen it lands on.
     */
    fun passwordLogin(phone: String, password: String): String {
        val a = start(LoginActivity::class.java)
        a.fillPasswordLogin(phone, password)
        return landing(a)
    }
}
