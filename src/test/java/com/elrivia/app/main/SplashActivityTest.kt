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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Before
    fun setUp() = TestSupport.reset()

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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun decliningPrivacyExitsTheApp() {
        startAndClick(R.id.tvCancel)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertTrue(!SPUtils.getInstance("ys").getBoolean("ys"))
    }
}
