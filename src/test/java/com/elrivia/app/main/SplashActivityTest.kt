/*
 * Drives SplashActivity through its privacy dialog and its routing on later starts. Accepting
 * stores the "ys" flag, asks for fine location and, once granted, opens LoginActivity. Declining
 * kills the process and leaves the flag unset. Later starts are routed by the stored token,
 * identity and IM values: with nothing stored the route is login, identity 3 goes to
 * ChannelActivity, 1 to MainActivity and 2 to DoctorActivity. An empty IM signature sends the
 * route back to login.
 */
package com.elrivia.app.main

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Process
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.elrivia.app.channel.ChannelActivity
import com.elrivia.app.doctor.DoctorActivity
import com.tencent.imsdk.v2.V2TIMManager
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import stub.server.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * The main looper is paused, so it is idled to get the dialog shown before its button is
     * looked up. The latest dialog is the privacy one only because nothing else has opened a
     * dialog yet.
     */
    private fun startAndClick(buttonId: Int): SplashActivity {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().findViewById<TextView>(buttonId).performClick()
        return activity
    }

    @Test
    fun acceptingPrivacyAsksLocationThenOpensLoginWithoutToken() {
        val activity = startAndClick(R.id.tvCommit)
        assertTrue(SPUtils.getInstance("ys").getBoolean("ys"))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0])

        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Runs 600 ms of looper time so that any posted, delayed launch happens before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun decliningPrivacyExitsTheApp() {
        startAndClick(R.id.tvCancel)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertTrue(!SPUtils.getInstance("ys").getBoolean("ys"))
    }

    /** A later start with these stored values. */
    private fun routeWith(vararg stored: Pair<String, String>): String {
        // Clears the stored state first, so each case starts with only the pairs given.
        TestSupport.reset()
        stored.forEach { SPUtils.getInstance().put(it.first, it.second) }
        return LoginSteps.laterStart()
    }

    @Test
    fun routesByStoredTokenAndIdentity() {
        // Evaluated once before any route runs; its value is not used here.
        TestSupport.server
        // Turns a phone's IM account and signature into stored pairs, which are spread into
        // routeWith so the route logs into IM with them.
        val im = { phone: String -> TestSupport.server!!.userByPhone(phone).let { arrayOf("imAccount" to it.imAccount, "imUsersig" to it.usersig) } }
        assertEquals(LoginActivity::class.java.name, routeWith())
        assertEquals(ChannelActivity::class.java.name, routeWith("token" to "t", "identity" to "3"))
        assertEquals(MainActivity::class.java.name, routeWith("token" to "t", "identity" to "1", *im(StubServer.USER_PHONE)))
        // The IM login user must now be the user's account, which shows the identity 1 route
        // logged in.
        assertEquals(im(StubServer.USER_PHONE)[0].second, V2TIMManager.getInstance().loginUser)
        // No reset runs here, so this second start still has the IM login. After 600 ms of looper
        // time it goes straight to MainActivity and finishes itself.
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get() // the IM still logged in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertTrue(again.isFinishing)
        assertEquals(DoctorActivity::class.java.name, routeWith("token" to "t", "identity" to "2", *im(StubServer.DOCTOR_PHONE)))
        // An empty signature sends the route to login even with a token and identity 1.
        assertEquals(LoginActivity::class.java.name, routeWith("token" to "t", "identity" to "1", "imAccount" to "user_x", "imUsersig" to ""))
    }
}
