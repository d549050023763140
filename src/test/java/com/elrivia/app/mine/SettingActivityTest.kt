/*
 * Tests of SettingActivity built on MineTest's helpers. The first test checks that the version row
 * announces the server's newer version, shows the phone, and opens both agreement pages. It then
 * follows the update dialog until the downloaded apk on external storage matches the server's
 * file. The second checks that two loadings close with one dismiss and that a dialog's skip text
 * calls its listener. The third sets the server's version to the app's own and restores it
 * afterwards.
 */
package com.elrivia.app.mine

import android.Manifest
import android.os.Environment
import com.blankj.utilcode.util.AppUtils
import com.caltezo.utils.DialogUtils
import com.caltezo.view.DialogView
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.server.StubServer
import java.io.File

class SettingActivityTest : MineTest() {

    @Test
    fun showsPhoneOpensAgreementsAndDownloadsTheNewerVersion() {
        TestSupport.loginAs(StubServer.USER_PHONE)
        val a = start(SettingActivity::class.java)
        waitFor("version and phone rows") {
            // The row gets this text only when the server reports a version other than the app's,
            // and it loads asynchronously, hence the wait.
            a.text(R.id.tvVersion) == "您有新版本 " + server.version["versionNumber"] && a.text(R.id.tvPhone).isNotEmpty()
        }
        assertEquals(StubServer.USER_PHONE, a.text(R.id.tvPhone))
        // Each row is tapped in turn and mapped to the simple class name of the activity it
        // started.
        val pages = listOf(R.id.llUser, R.id.llYS).map { a.click(it); shadowOf(a).nextStartedActivity.component!!.className.substringAfterLast('.') }
        assertEquals(listOf("YHXYActivity", "YSActivity"), pages)

        // The apk lands on external storage (checked below), so both storage permissions are
        // granted before the version row is tapped.
        shadowOf(a.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        a.click(R.id.llVersion)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(server.version["versionNumber"], dialogView().text(R.id.tvVersion))
        dialogView().click(R.id.tvUpdate)
        // The dialog closing is taken as the end of the download; the file is compared only after
        // that.
        waitFor("download") { !dialog.isShowing }
        assertArrayEquals(server.files[StubServer.APK_KEY], File(Environment.getExternalStorageDirectory(), "doctor/doctor.apk").readBytes())
    }

    @Test
    fun overlappingLoadingsCloseAndASkipTextAnswers() {
        TestSupport.loginAs(StubServer.USER_PHONE)
        val a = start(SettingActivity::class.java)
        waitFor("phone row") { a.text(R.id.tvPhone).isNotEmpty() }
        a.showLoading()
        a.showLoading()
        // A single dismiss must close the loading shown twice: the check below wants no dialog at
        // all still showing.
        a.dismissLoading()
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        var skipped = false
        DialogUtils.initDialog(a).builder("说明", "跳过", object : DialogView.OnJumpListener { override fun jump() { skipped = true } }).showDialog()
        dialogView().click(R.id.tvJump)
        assertTrue(skipped)
    }

    @Test
    fun sameVersionOnTheServerIsTheLatest() {
        TestSupport.loginAs(StubServer.USER_PHONE)
        val serverVersion = server.version["versionNumber"]
        // The server's version is set to the app's own version name, so the row shows that name
        // alone and a tap answers with the up-to-date toast. The change is made under the server's
        // lock, as the other reads of server state in these tests are.
        synchronized(server) { server.version["versionNumber"] = AppUtils.getAppVersionName() }
        try {
            val a = start(SettingActivity::class.java)
            waitFor("version row") { a.text(R.id.tvVersion) == AppUtils.getAppVersionName() }
            a.click(R.id.llVersion)
            assertEquals("当前已是最新版本", toast())
        } finally {
            // Restored in finally so later tests see the original version even when an assertion
            // fails.
            synchronized(server) { server.version["versionNumber"] = serverVersion }
        }
    }
}
