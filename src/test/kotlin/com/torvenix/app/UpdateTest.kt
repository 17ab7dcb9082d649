package com.torvenix.app

import android.app.Dialog
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The update and announcement checks that the login screen schedules, against what the stand-in's operator set. */
class UpdateTest : AppTest() {

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun dialogWith(id: Int): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(id) != null }

    /** Opens the login screen, lets the delayed checks run and answers the dialog with [id], if one shows. */
    private fun checkFromLogin(id: Int, expectDialog: Boolean = true): Dialog? {
        ShadowDialog.reset()
        fun answered() = Regex("GET /api/app/(update/check|announcement)").findAll(stubLog()).count()
        val checks = answered()
        launch(LoginActivity::class.java)
        advance(3500)
        if (expectDialog) await("dialog") { dialogWith(id) != null }
        else {
            await("both checks answered") { answered() == checks + 2 }
            Thread.sleep(300)
            advance(100)
        }
        return dialogWith(id)
    }

    private fun offerUpdate(force: Boolean = false) {
        stub.updateCode = 30
        stub.updateName = "1.17.0"
        stub.updateNotes = "修复若干问题"
        stub.updateForce = force
    }

    @Test fun skippedUpdateIsRememberedButAForcedOneCannotBeSkipped() {
        offerUpdate()
        val d = checkFromLogin(R.id.tvUpdTitle)!!
        assertEquals("发现新版本 v1.17.0", d.text(R.id.tvUpdTitle))
        assertEquals("修复若干问题", d.text(R.id.tvUpdNotes))
        d.findViewById<View>(R.id.btnUpdLater).performClick()
        assertFalse(d.isShowing)
        assertNull(checkFromLogin(R.id.tvUpdTitle, expectDialog = false))
        offerUpdate(force = true)
        val forced = checkFromLogin(R.id.tvUpdTitle)!!
        assertEquals(View.GONE, forced.findViewById<View>(R.id.btnUpdLater).visibility)
        assertFalse(shadowOf(forced).isCancelable)
    }

    @Test fun updateNowDownloadsChecksAndInstallsOnceAllowed() {
        offerUpdate()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        advance(1500)
        await("dialog") { dialogWith(R.id.tvUpdTitle) != null }
        val d = dialogWith(R.id.tvUpdTitle)!!
        d.findViewById<View>(R.id.btnUpdNow).performClick()
        assertEquals(View.GONE, d.findViewById<View>(R.id.updBtnBox).visibility)
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.updProgressBox).visibility)
        assertEquals("正在下载更新…", d.text(R.id.tvUpdNotes))
        var asked: Intent? = null
        await("install permission asked") { login.get().started()?.also { asked = it } != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked!!.action)
        assertEquals("package:com.torvenix.app", asked!!.dataString)
        assertEquals(100, d.findViewById<ProgressBar>(R.id.pbUpd).progress)
        assertEquals("100%", d.text(R.id.tvUpdPct))
        assertEquals("请允许安装未知应用，返回后继续安装", ShadowToast.getTextOfLatestToast())

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        login.pause().resume()
        val install = login.get().started()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        val apk = app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        assertArrayEquals(File("target/resources.ap_").readBytes(), apk)
    }

    @Test fun downloadThatFailsItsMd5EndsInFailure() {
        offerUpdate()
        val d = checkFromLogin(R.id.tvUpdTitle)!!
        stub.updateApk = File.createTempFile("changed", ".apk").apply {
            writeBytes(File("target/resources.ap_").readBytes() + 1)
            deleteOnExit()
        }
        d.findViewById<View>(R.id.btnUpdNow).performClick()
        await("failure") { ShadowToast.getTextOfLatestToast() == "更新下载失败，请稍后重试" }
        assertFalse(d.isShowing)
    }

    @Test fun announcementShownOnceUntilANewerOne() {
        stub.annId = 5
        stub.annTitle = "维护通知"
        stub.annBody = "今晚 23:00 维护"
        val d = checkFromLogin(R.id.tvAnnTitle)!!
        assertEquals("维护通知", d.text(R.id.tvAnnTitle))
        assertEquals("今晚 23:00 维护", d.text(R.id.tvAnnBody))
        d.findViewById<View>(R.id.btnAnnOk).performClick()
        assertFalse(d.isShowing)
        assertNull(checkFromLogin(R.id.tvAnnTitle, expectDialog = false))
        stub.annId = 6
        val newer = checkFromLogin(R.id.tvAnnTitle)!!
        newer.findViewById<View>(R.id.btnAnnCancel).performClick()
        assertNull(checkFromLogin(R.id.tvAnnTitle, expectDialog = false))
    }
}
