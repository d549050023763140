/*
 * Checks that each bottom-navigation item leaves exactly its own fragment visible, and that the
 * back key needs two presses within two seconds to finish the activity. The test runs logged in as
 * the user.
 */
package com.elrivia.app.main

import android.view.View
import com.caltezo.BaseFragment
import com.elrivia.app.*
import com.elrivia.app.home.*
import com.elrivia.app.message.KFSBFragment
import com.elrivia.app.mine.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = asUser()

    @Test
    fun bottomNavigationSwitchesTabsAndTwoBackPressesWithin2sExit() {
        val a = open(MainActivity::class.java)
        for ((id, tab) in listOf(R.id.navigation_khsb to KFSBFragment::class.java, R.id.navigation_faxian to FaXianFragment::class.java,
                R.id.navigation_my to MineFragment::class.java, R.id.navigation_home to HomeFragment::class.java)) {
            a.findViewById<View>(id).performClick()
            TestSupport.idle()
            // Only visible BaseFragment instances are counted, so a previous tab still shown
            // beside the new one fails the equality.
            assertEquals(listOf(tab), a.supportFragmentManager.fragments.filter { it is BaseFragment && !it.isHidden }.map { it.javaClass })
        }
        a.onBackPressed()
        TestSupport.idle()
        assertEquals("再按一次退出程序", toast())
        Thread.sleep(2100) // the app measures on System.currentTimeMillis
        // After more than 2 s the first press only starts a new window, so the activity stays open
        // until the immediate second press.
        a.onBackPressed()
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
