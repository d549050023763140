package com.elrivia.app.mine

import android.view.View
import android.webkit.WebView
import com.elrivia.app.*
import com.elrivia.app.main.MainActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class FaXianFragmentTest {
    @Before
    fun setUp() { TestSupport.server; TestSupport.reset(); TestSupport.loginAs(StubServer.USER_PHONE) }

    @Test
    fun discoverTabSetsUpItsWebViewAndLoadsThePage() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<View>(R.id.navigation_faxian).performClick()
        TestSupport.idle()
        val web = (a.supportFragmentManager.fragments.first { it is FaXianFragment } as FaXianFragment).rootView.findViewById<WebView>(R.id.wView)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertEquals("http://mp.weixin.qq.com/mp/homepage?__biz=MzIwOTY3NTc0MA==&hid=4&sn=88645ab062fc7bb4c0a9683d02181c8d", shadowOf(web).lastLoadedUrl)
    }
}
