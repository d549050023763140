package com.elrivia.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.caltezo.AppManager
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer

/** The stand-in server, started once per test JVM on a free port unless app.server.url names one. */
object TestSupport {
    val server: StubServer? by lazy {
        if (System.getProperty("app.server.url") != null) null
        else StubServer.start(0).also {
            System.setProperty("app.server.url", it.url())
            System.setProperty("app.upload.url", it.url() + "upload")
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A fresh install: Robolectric renews the Application per test, but these singletons keep state. */
    fun reset() {
        SPUtils.getInstance().clear()
        SPUtils.getInstance("ys").clear()
        AppManager.getAppManager().finishAllActivity()
    }

    /** The texts shown in a view tree, in order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
