/*
 * Tests the mine tab of MainActivity against the stub server. It checks the header fields from the
 * user's profile, the avatar sent to the IM profile, the screen each entry opens, and a due date
 * picked in a dialog that is then saved and shown.
 */
package com.elrivia.app.mine

import android.widget.NumberPicker
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer
import java.text.SimpleDateFormat
import java.util.Calendar

class MineFragmentTest : MineTest() {

    /**
     * Finds a method named profile on the IM manager by reflection and reads the full user info it
     * returns for an account.
     */
    private fun imProfile(id: String) = V2TIMManager::class.java.getDeclaredMethod("profile", String::class.java)
        .apply { isAccessible = true }.invoke(V2TIMManager.getInstance(), id) as V2TIMUserFullInfo

    @Test
    fun headerShowsTheProfileAndPushesTheAvatarToIm() {
        val u = freshUser()
        // Seeds an avatar, two follows and a due date so the header's values are known in advance.
        synchronized(server) { u.avatar = "doctor2.png"; u.follows += listOf("1", "2"); u.preproductionTime = "2030-01-02" }
        val root = openMine().second
        waitFor("header") { root.text(R.id.tvPhone) == u.phone }
        // The two zero values come from a brand-new user, and 2 is the seeded follow count.
        assertEquals(listOf(u.nickName, "2030-01-02", "0", "0.00", "2"),
            listOf(R.id.tvUserType, R.id.tvAddMonth, R.id.tvZX, R.id.tvXF, R.id.tvFollow).map { root.text(it) })
        // The avatar file name is turned into the server's file URL before it reaches the IM
        // profile.
        assertEquals(server.fileUrl("doctor2.png"), imProfile(u.imAccount).faceUrl)
    }

    @Test
    fun entriesOpenTheirScreens() {
        TestSupport.loginAs(StubServer.USER_PHONE)
        val (main, root) = openMine()
        val opened = listOf(R.id.llUserInfo, R.id.llXF, R.id.llZX, R.id.llFolllow, R.id.ivMsg, R.id.tvAbout,
            R.id.tvFeedback, R.id.ivSetting, R.id.tvShebei, R.id.tvKeFu, R.id.tvHelp).map {
            root.click(it)
            // Keeps only the simple class name of each started activity, in tap order.
            shadowOf(main).nextStartedActivity.component!!.className.substringAfterLast('.')
        }
        assertEquals(listOf("UserInfoActivity", "XFActivity", "ZXActivity", "FollowActivity", "MessageActivity",
            "AboutActivity", "FeedbackActivity", "SettingActivity", "DevListActivity", "KeFuActivity",
            "HelpListActivity"), opened)
    }

    @Test
    fun pickedDueDateIsStoredAndShownInTheHeader() {
        val u = freshUser()
        val root = openMine().second
        waitFor("header") { root.text(R.id.tvPhone) == u.phone }
        root.click(R.id.tvAddMonth)
        // The pickers are expected to start at today, so one more year must give the date computed
        // below.
        dialogView().apply { findViewById<NumberPicker>(R.id.year).value += 1; click(R.id.tvSubmit) }
        val expected = SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().apply { add(Calendar.YEAR, 1) }.time)
        waitFor("due date shown") { root.text(R.id.tvAddMonth) == expected }
        assertEquals(expected, synchronized(server) { u.preproductionTime })
    }
}
