/*
 * Opens the discover tab as the user and checks that its WebView has JavaScript and DOM storage
 * enabled and has loaded a fixed page.
 */
package com.elrivia.app.mine

import android.webkit.WebView
import com.elrivia.app.R
import com.elrivia.app.home.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FaXianFragmentTest {
    @Before
    fun setUp() = asUser()

    @Test
    fun discoverTabSetsUpItsWebViewAndLoadsThePage() {
        // mainTab gives the activity and the fragment; only the fragment's view is used.
        val web = mainTab(R.id.navigation_faxian, FaXianFragment::class.java).second.findViewById<WebView>(R.id.wView)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertEquals("http://mp.weixin.qq.com/mp/homepage?__biz=MzIwOTY3NTc0MA==&hid=4&sn=88645ab062fc7bb4c0a9683d02181c8d", shadowOf(web).lastLoadedUrl)
    }
}
