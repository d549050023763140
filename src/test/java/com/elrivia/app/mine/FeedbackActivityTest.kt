/*
 * Tests the feedback screen against the stub server: pictures come from the album helper, text is
 * typed, and the suggestion is submitted. Submit checks for a picture before it checks for text. A
 * refused send leaves the picked picture and the add tile in place, so the same form can be sent
 * again once the stored user is valid.
 */
package com.elrivia.app.mine

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPUtils
import com.elrivia.app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class FeedbackActivityTest : MineTest() {

    /** Taps the add tile and picks [count] images from the album. */
    private fun addImages(a: FeedbackActivity, count: Int): RecyclerView {
        // The add tile is the last child. The list is laid out first because the paused looper
        // runs no layout by itself.
        val rv = laidOut(a.findViewById<RecyclerView>(R.id.rvImage))
        rv.getChildAt(rv.childCount - 1).findViewById<View>(R.id.ivImage).performClick()
        pickFromAlbum(a, count)
        return laidOut(rv)
    }

    @Test
    fun sendsTextAndPicturesAsSuggestion() {
        val u = freshUser()
        val a = start(FeedbackActivity::class.java)
        assertEquals(3, addImages(a, 2).childCount) // two pictures and the add tile
        a.findViewById<EditText>(R.id.etContent).setText("监测时偶尔断开")
        a.click(R.id.tvSubmit)
        // The activity finishing shows that the server accepted the suggestion.
        waitFor("sent") { a.isFinishing }
        assertEquals("谢谢您的宝贵意见！", toast())
        // Takes this user's newest suggestion, read under the server lock.
        val sent = synchronized(server) { server.suggestions.last { it["userId"] == u.userId } }
        assertEquals(listOf("监测时偶尔断开", 2), listOf(sent["context"], (sent["images"] as List<*>).size))
    }

    @Test
    fun submitNeedsAPictureAndText() {
        freshUser()
        val a = start(FeedbackActivity::class.java)
        a.click(R.id.tvSubmit)
        assertEquals("请选择图片", toast())
        addImages(a, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        a.click(R.id.tvSubmit)
        assertEquals("请输入反馈内容，1-500", toast())
    }

    @Test
    fun aFailedSubmitKeepsTheAddTileAndCanBeSentAgain() {
        val u = freshUser()
        val a = start(FeedbackActivity::class.java)
        val rv = addImages(a, 1)
        a.findViewById<EditText>(R.id.etContent).setText("无法连接设备")
        SPUtils.getInstance().put("userId", "0") // no such user: the server refuses
        a.click(R.id.tvSubmit)
        waitFor("refused") { toast() == "用户不存在" }
        // Still two rows: the one picture and the add tile.
        assertEquals(2, laidOut(rv).childCount)
        SPUtils.getInstance().put("userId", u.userId)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        a.click(R.id.tvSubmit)
        waitFor("sent") { a.isFinishing }
        // The retry sends only the one picture, with no duplicate left from the failed try.
        assertEquals(1, (synchronized(server) { server.suggestions.last { it["userId"] == u.userId } }["images"] as List<*>).size)
    }
}
