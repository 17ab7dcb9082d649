/*
 * Drives AgreementActivity against a fresh ApiStub. Each link in the login screen's agreement
 * text, and the help button, must open a page whose body equals the matching file under stubs. A
 * failed fetch must offer a retry that succeeds once a server answers again.
 */
package com.torvenix.app

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.CheckBox
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class AgreementTest : AppTest() {

    @Test fun linksAndHelpOpenTheirTextsFromTheStandIn() {
        val login = launch(LoginActivity::class.java)
        val tv = login.findViewById<TextView>(R.id.tvAgreement)
        val text = tv.text as Spanned
        for ((keyword, title, file) in listOf(
            Triple("用户协议", "用户协议", "agreement.txt"), Triple("隐私政策", "隐私政策", "privacy.txt"))) {
            // Picks the one clickable span that starts where the keyword first appears; finding
            // none or several there fails the test.
            text.getSpans(0, text.length, ClickableSpan::class.java)
                .single { text.getSpanStart(it) == text.indexOf(keyword) }.onClick(tv)
            // The link only starts an intent, so the page is built from that intent to read its
            // title and body.
            val page = launch(AgreementActivity::class.java, login.started())
            assertEquals(title, page.text(R.id.tvAgreementTitle))
            await(file) { page.text(R.id.tvAgreementBody) == File("stubs/$file").readText() }
        }
        login.findViewById<CheckBox>(R.id.cbAgree).isChecked = true
        login.click(R.id.btnEmailLogin)
        // Reached after choosing email login, the help button opens the user agreement.
        login.click(R.id.btnHelp)
        val help = launch(AgreementActivity::class.java, login.started())
        await("agreement") { help.text(R.id.tvAgreementBody) == File("stubs/agreement.txt").readText() }
    }

    @Test fun failedFetchOffersRetryThatLoadsOnceTheServerIsBack() {
        // The stub is stopped before launch so the first fetch fails. startNewStub later sets a
        // new base, which LoginApi reads again on the retry.
        stub.stop()
        val page = launch(AgreementActivity::class.java, Intent(app, AgreementActivity::class.java).putExtra("privacy", true))
        await("failure") { page.shown(R.id.btnAgreeRetry) }
        assertEquals("加载失败，请检查网络后重试", page.text(R.id.tvAgreementBody))
        startNewStub()
        page.click(R.id.btnAgreeRetry)
        // Checked right after the click, before the new answer can arrive.
        assertEquals("正在加载…", page.text(R.id.tvAgreementBody))
        assertFalse(page.shown(R.id.btnAgreeRetry))
        await("privacy text") { page.text(R.id.tvAgreementBody) == File("stubs/privacy.txt").readText() }
    }
}
