/*
 * A single test that edits a fresh user's profile through UserInfoActivity's dialogs (nickname,
 * sex, birthday) and picks an avatar from the album. It then checks the stub server's record of
 * the user and its stored avatar bytes, and that the Mine page header shows the new nickname.
 */
package com.elrivia.app.mine

import android.widget.EditText
import android.widget.NumberPicker
import com.elrivia.app.R
import org.junit.Assert.*
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Calendar

class UserInfoActivityTest : MineTest() {

    @Test
    fun editsAvatarNicknameSexAndBirthday() {
        val u = freshUser()
        val a = start(UserInfoActivity::class.java)
        waitFor("profile") { a.text(R.id.tvConName) == u.phone }
        a.click(R.id.rlName)
        dialogView().apply { findViewById<EditText>(R.id.etUserName).setText("林小满"); click(R.id.btConfirm) }
        waitFor("nickname") { a.text(R.id.tvUserName) == "林小满" }
        a.click(R.id.rlSex)
        dialogView().apply { assertEquals("修改性别", text(R.id.tvTitle)); click(R.id.rbF); click(R.id.btConfirm) }
        waitFor("sex") { a.text(R.id.tvSex) == "女" }
        a.click(R.id.rlBirthday)
        dialogView().apply { findViewById<NumberPicker>(R.id.year).value = 1990; click(R.id.tvSubmit) }
        // Only the year picker is changed, so the expected birthday is today's month and day with
        // the year 1990.
        val birthday = SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().apply { set(Calendar.YEAR, 1990) }.time)
        waitFor("birthday") { a.text(R.id.tvBirthday) == birthday }
        a.click(R.id.rlHead)
        val png = pickFromAlbum(a, 1)[0]
        // The avatar upload finishes off the test thread, so the user's avatar key is polled under
        // the server's lock until it takes the "avatar_" prefix.
        waitFor("avatar stored") { synchronized(server) { u.avatar.startsWith("avatar_") } }

        // The three fields are read together under the server's lock, so they come from one
        // consistent state.
        assertEquals(listOf("林小满", "女", birthday), synchronized(server) { listOf(u.nickName, u.sex, u.birthday) })
        assertArrayEquals(png.readBytes(), server.files[u.avatar])
        val mine = openMine().second
        waitFor("header") { mine.text(R.id.tvUserType) == "林小满" }
    }
}
