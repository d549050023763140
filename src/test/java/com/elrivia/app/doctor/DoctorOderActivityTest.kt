/*
 * Checks the doctor's order screen on a tall screen. The seeded doctor's income tab and withdrawal
 * tab are checked first. A freshly seeded doctor with no income but one withdrawal must see the
 * empty view in place of the list until the withdrawal tab is chosen. Rows are found by amount
 * through row, and tabs by title through the title bar's child view.
 */
package com.elrivia.app.doctor

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPUtils
import com.caltezo.view.titlebar.TitleBarSelectView
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.server.StubServer

@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner::class)
class DoctorOderActivityTest {
    private val server = TestSupport.server!!

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Called only after the user id has been stored, so the first request goes out for that user.
     */
    private fun open(): DoctorOderActivity = Robolectric.buildActivity(DoctorOderActivity::class.java).setup().get()

    private fun tab(a: DoctorOderActivity, title: String) =
        row(a.findViewById<TitleBarSelectView>(R.id.tbsv).childView()!!, title).performClick()

    @Test
    fun incomeAndWithdrawalListsUnderTheirTitles() {
        TestSupport.loginAs(StubServer.DOCTOR_PHONE)
        val a = open()
        val rv = a.findViewById<RecyclerView>(R.id.rvOrder)
        // The income row must start with its type and then its status.
        assertEquals(listOf("咨询佣金", "发放失败"), TestSupport.texts(row(rv, "19.90")).take(2))
        tab(a, "提现")
        assertEquals(listOf("佣金到账", "已放款"), TestSupport.texts(row(rv, "29.90")).take(2))
        // After the switch only the withdrawal row remains in the adapter.
        assertEquals(1, rv.adapter!!.itemCount)
    }

    @Test
    fun emptyIncomeShowsTheEmptyViewAndWithdrawalsStillShow() {
        // A nanoTime-based id keeps this doctor apart from data left by other runs on the shared
        // server.
        val id = "d7" + System.nanoTime()
        // The records are seeded under the server's lock, so a request served meanwhile sees each
        // record whole.
        synchronized(server) {
            server.doctors[id] = StubServer.DoctorRec().apply { this.id = id }
            server.users[id] = StubServer.User().apply { userId = id; phone = id; identity = "2"; doctorId = id }
            // Only a withdrawal is seeded; this doctor has no income.
            server.doctorWithdrawals[id] = mutableListOf(mutableMapOf<String, Any>("incomeAmount" to "5.00", "withdrawTime" to "2024-01-02 03:04:05"))
        }
        // Only userId is stored, so the screen's requests go out for the new doctor.
        SPUtils.getInstance().put("userId", id)
        val a = open()
        val empty = a.findViewById<View>(R.id.vEmpty)
        TestSupport.waitFor("empty view") { empty.visibility == View.VISIBLE }
        // While the empty view shows, the list itself is hidden.
        assertEquals(View.GONE, a.findViewById<View>(R.id.rvOrder).visibility)
        tab(a, "提现")
        assertTrue("2024-01-02 03:04:05" in TestSupport.texts(row(a.findViewById(R.id.rvOrder), "5.00")))
        // Choosing withdrawals hides the empty view again.
        assertEquals(View.GONE, empty.visibility)
    }
}
