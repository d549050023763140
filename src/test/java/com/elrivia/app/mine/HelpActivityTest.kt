/*
 * For each help entry, the intent started by HelpListActivity is used to build HelpActivity, and
 * the page it loads must equal the intent's "url" extra.
 */
package com.elrivia.app.mine

import android.app.Activity
import com.elrivia.app.R
import com.tencent.smtt.sdk.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** KeFuActivity, HelpListActivity and HelpActivity load their pages in their X5 WebViews. */
class HelpActivityTest : MineTest() {

    /**
     * The X5 view's inner view is cast to the platform WebView, so Robolectric's shadow can report
     * the last loaded URL.
     */
    private fun loaded(a: Activity) = shadowOf(a.findViewById<WebView>(R.id.wView).view as android.webkit.WebView).lastLoadedUrl

    @Test
    fun customerServiceAndHelpPagesLoad() {
        assertEquals("https://YOUR_ACCOUNT_ID.kf5.com/kchat/YOUR_CHAT_ID#/", loaded(start(KeFuActivity::class.java)))
        val list = start(HelpListActivity::class.java)
        val urls = listOf(R.id.ivyctx, R.id.ivycxd).map {
            list.click(it)
            val intent = shadowOf(list).nextStartedActivity
            assertEquals(intent.getStringExtra("url"), loaded(Robolectric.buildActivity(HelpActivity::class.java, intent).setup().get()))
            intent.getStringExtra("url")
        }
        assertEquals(listOf("https://t.1yb.co/Ct5z", "https://t.1yb.co/E3Go"), urls)
    }
}
