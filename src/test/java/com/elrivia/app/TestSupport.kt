package com.elrivia.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.caltezo.AppManager
import com.tencent.qcloud.tim.uikit.TUIKit
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack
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

    /** Idles the main looper until [done] holds: answers arrive on OkHttp/RxJava threads. */
    fun waitFor(what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Stores what LoginActivity stores for a seeded account, and logs in to the IM as it does. */
    fun loginAs(phone: String) {
        val user = server!!.userByPhone(phone)
        val sp = SPUtils.getInstance()
        sp.put("token", "t-" + user.userId); sp.put("userId", user.userId); sp.put("phone", user.phone)
        sp.put("agentId", user.agentId); sp.put("identity", user.identity)
        if (user.identity == "3") return
        sp.put("imAccount", user.imAccount); sp.put("imUsersig", user.usersig)
        sp.put("usersig", user.usersig); sp.put("imUserId", user.imAccount)
        TUIKit.login(user.imAccount, user.usersig, object : IUIKitCallBack {
            override fun onSuccess(data: Any?) {}
            override fun onError(module: String, errCode: Int, errMsg: String) = error(errMsg)
        })
        idle()
    }

    /** The texts shown in a view tree, in order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
