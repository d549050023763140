package com.elrivia.app.mine

import android.Manifest
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import com.elrivia.app.main.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.tools.DoubleUtils
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stub.server.StubServer
import java.io.File
import kotlin.random.Random

/** Base of the mine-tab tests: a fresh install per test and the helpers they share. */
@RunWith(RobolectricTestRunner::class)
abstract class MineTest {
    val server: StubServer get() = TestSupport.server!!

    @Before
    fun setUp() {
        TestSupport.server
        TestSupport.reset()
    }

    /** A new user made by code login on the server, then logged in as LoginActivity stores it. */
    fun freshUser(): StubServer.User {
        val phone = "139" + Random.nextInt(10_000_000, 99_999_999)
        fun post(path: String, vararg kv: String) = OkHttpClient().newCall(Request.Builder().url(server.url() + path)
            .post(FormBody.Builder().apply { kv.toList().chunked(2).forEach { add(it[0], it[1]) } }.build()).build()).execute().close()
        post("sendCode", "phone", phone)
        post("login", "phone", phone, "code", server.lastCode(phone))
        TestSupport.loginAs(phone)
        return server.userByPhone(phone)
    }

    fun <T : Activity> start(cls: Class<T>): T = Robolectric.buildActivity(cls).setup().get()

    /** MainActivity with its mine tab chosen in the bottom navigation, and the tab's view. */
    fun openMine(): Pair<MainActivity, View> {
        val main = start(MainActivity::class.java)
        main.findViewById<BottomNavigationView>(R.id.design_navigation_view).selectedItemId = R.id.navigation_my
        TestSupport.idle()
        return main to main.supportFragmentManager.fragments.first { it is MineFragment }.requireView()
    }

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.text(id: Int) = window.decorView.text(id)
    fun View.click(id: Int) = findViewById<View>(id).performClick()
    fun Activity.click(id: Int) = window.decorView.click(id)
    fun waitFor(what: String, done: () -> Boolean) = TestSupport.waitFor(what, done)

    /** The latest toast's text (utilcode's ToastUtils writes it into the toast's view). */
    fun toast(): String? {
        TestSupport.idle()
        return ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    /** Chooses the album in the open BottomSlideDialog and answers PictureSelector's request with [count] images. */
    fun pickFromAlbum(a: Activity, count: Int): List<File> {
        shadowOf(a.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // PictureSelector drops a request within 800 ms (wall clock) of its last one; tests pick faster than a hand.
        ReflectionHelpers.setStaticField(DoubleUtils::class.java, "lastClickTime", 0L)
        withText(dialogView(), "从手机相册选择")!!.performClick()
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(PictureConfig.CHOOSE_REQUEST, request.requestCode)
        val files = (1..count).map { File.createTempFile("img$it", ".png").apply { writeBytes(byteArrayOf(1, 2, it.toByte())) } }
        val picked = files.mapTo(ArrayList()) { LocalMedia().apply { compressPath = it.path } }
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(picked))
        return files
    }

    fun dialogView(): View = ShadowDialog.getLatestDialog().window!!.decorView

    fun withText(root: View, text: String): View? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { withText(root.getChildAt(it), text) }
        else -> null
    }

    /** Lays a list out so that its rows exist (paused looper: no layout pass runs by itself). */
    fun <T : ViewGroup> laidOut(v: T): T = v.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }
}
