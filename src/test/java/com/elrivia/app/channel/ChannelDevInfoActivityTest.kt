/*
 * Opens the device-detail screen by its "id" extra twice. A known id must fill four fields once
 * the answer arrives. An unknown id must show the server's message as a toast.
 */
package com.elrivia.app.channel

import android.content.Intent
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChannelDevInfoActivityTest {
    @Before
    fun setUp() {
        TestSupport.server
        TestSupport.reset()
    }

    private fun open(id: String) = Robolectric.buildActivity(ChannelDevInfoActivity::class.java,
        Intent().putExtra("id", id)).setup().get()

    @Test
    fun deviceDetailsOrTheServersMessage() {
        val a = open("2")
        // The answer arrives on other threads, so the test idles until the number field is
        // non-empty before reading all four fields.
        TestSupport.waitFor("details") { text(a, R.id.tvNum).isNotEmpty() }
        assertEquals(listOf("胎音监测仪 M1", "FM-M1-00002", "市第一人民医院", "浙江省杭州市西湖区文三路102号"),
            listOf(R.id.tvDevName, R.id.tvNum, R.id.tvHospital, R.id.tvAZAddress).map { text(a, it) })
        open("nope")
        // A missing toast or view keeps the wait going. The latest toast must show exactly this
        // one text.
        TestSupport.waitFor("toast") { ShadowToast.getLatestToast()?.view?.let(TestSupport::texts) == listOf("设备不存在") }
    }
}
