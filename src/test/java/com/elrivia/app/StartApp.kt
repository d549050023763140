package com.elrivia.app

import android.app.Activity
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app as Android does: Robolectric creates the manifest's Application (App), then this
 * launches the manifest's launcher activity against the stand-in server and prints where it lands.
 * README: mvn test -Dtest=StartApp -Dapp.server.url=http://127.0.0.1:8123/
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        TestSupport.server
        TestSupport.reset()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        TestSupport.idle()
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        println("Server: " + System.getProperty("app.server.url"))
        println("Landed on: " + activity.javaClass.name + " " + TestSupport.texts(activity.window.decorView))
        if (dialog != null) println("Dialog: " + TestSupport.texts(dialog.window!!.decorView))
        assertEquals("com.elrivia.app.main.SplashActivity", activity.javaClass.name)
    }
}
