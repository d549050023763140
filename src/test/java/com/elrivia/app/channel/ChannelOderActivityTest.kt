/*
 * Checks the agent's order list. The default tab shows income rows, found by amount, with the type
 * and then the status first. Clicking the title bar's "提现" tab switches the same RecyclerView to
 * withdrawals, which must leave exactly one row.
 */
package com.elrivia.app.channel

import androidx.recyclerview.widget.RecyclerView
import com.caltezo.view.titlebar.TitleBarSelectView
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import com.elrivia.app.doctor.row
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class ChannelOderActivityTest {
    @Before
    fun setUp() {
        TestSupport.server
        TestSupport.reset()
        TestSupport.loginAs(StubServer.AGENT_PHONE)
    }

    @Test
    fun incomeAndWithdrawalsUnderTheirTitles() {
        val a = Robolectric.buildActivity(ChannelOderActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rvOrder)
        assertEquals(listOf("充值", "已放款"), TestSupport.texts(row(rv, "+30.00")).take(2))
        assertEquals(listOf("预约", "发放失败"), TestSupport.texts(row(rv, "+8.00")).take(2))
        // The title bar's child view is searched like a list, so row waits for the tab that holds
        // this title before it is clicked.
        row(a.findViewById<TitleBarSelectView>(R.id.tbsv).childView()!!, "提现").performClick()
        assertEquals(listOf("提现", "已放款"), TestSupport.texts(row(rv, "+30.00")).take(2))
        // After the switch only one row remains, so no income row has lingered in the adapter.
        assertEquals(1, rv.adapter!!.itemCount)
    }
}
