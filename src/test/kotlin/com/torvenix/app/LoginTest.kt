/*
 * Walks through LoginActivity's steps against a fresh ApiStub: the launcher redirect without a
 * session, registering by mailed code and then setting a password, and signing in by password. It
 * also checks the inline rules and server errors on each step. registerByCode is the shared path
 * that creates an account, and tests that need a signed-out start clear the session after it.
 */
package com.torvenix.app

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.torvenix.app.util.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {

    @Test fun launcherWithoutSessionOpensLoginFirstStep() {
        // Without a saved session, MainActivity starts the login screen and finishes itself.
        val main = launch(MainActivity::class.java, launcher())
        val next = main.started()!!
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(main.isFinishing)
        val login = launch(LoginActivity::class.java, next)
        assertTrue(login.shown(R.id.modeGroup) && login.shown(R.id.agreementRow))
        assertEquals("邮箱登录", login.text(R.id.btnEmailLogin))
        assertEquals("密码登录", login.text(R.id.btnPwdLogin))
        // The first step shows only the mode choice and the agreement row.
        for (id in listOf(R.id.emailGroup, R.id.passwordGroup, R.id.codeGroup, R.id.setPasswordGroup)) {
            assertFalse(login.shown(id))
        }
    }

    @Test fun emailCodeLoginRegistersSetsPasswordAndOpensApp() {
        val a = registerByCode("new@example.com", "secret123")
        assertEquals(MainActivity::class.java.name, a.started()!!.component!!.className)
        assertTrue(a.isFinishing)
        val s = SessionManager.load(app)!!
        // The account made first on this test's fresh server has id 1, and its user name equals
        // the part of the email before the at sign, as pw does in the password test.
        assertEquals("1", s.userId)
        assertEquals("new", s.userName)
        assertTrue(s.token.length == 32)
    }

    @Test fun passwordLoginOfRegisteredAccount() {
        registerByCode("pw@example.com", "secret123")
        SessionManager.clear(app)
        val a = launch(LoginActivity::class.java)
        a.findViewById<CheckBox>(R.id.cbAgree).isChecked = true
        a.click(R.id.btnPwdLogin)
        // In password mode, the email step's button reads Next instead of offering to send a code.
        assertEquals("下一步", a.text(R.id.btnEmailGo))
        a.findViewById<EditText>(R.id.etEmail).setText("pw@example.com")
        a.click(R.id.btnEmailGo)
        await("password step") { a.shown(R.id.passwordGroup) }
        // The password step repeats the email that was entered.
        assertEquals("pw@example.com", a.text(R.id.tvPasswordEmail))
        a.findViewById<EditText>(R.id.etPassword).setText("secret123")
        a.click(R.id.btnLogin)
        await("app opened") { SessionManager.load(app) != null }
        assertEquals(MainActivity::class.java.name, a.started()!!.component!!.className)
        assertEquals("pw", SessionManager.load(app)!!.userName)
    }

    @Test fun loginRulesAndErrorsShowInline() {
        registerByCode("rule@example.com", "secret123")
        SessionManager.clear(app)
        val a = launch(LoginActivity::class.java)
        val agree = a.findViewById<CheckBox>(R.id.cbAgree)
        // The log length is taken before the click; if it is unchanged afterwards, no request left
        // the app.
        val sent = stubLog().length
        val btn = a.findViewById<View>(R.id.btnEmailLogin)
        btn.performClick()
        // Refusing without agreement flashes the button red, 0xFFE53935, as a GradientDrawable
        // background.
        assertEquals("bg " + btn.background, 0xFFE53935.toInt(), (btn.background as GradientDrawable).color!!.defaultColor)
        assertEquals("请先阅读并同意用户协议和隐私政策", ShadowToast.getTextOfLatestToast())
        assertTrue(a.shown(R.id.modeGroup))
        assertEquals(sent, stubLog().length)
        advance(500)
        // After 500 ms the red background is gone again.
        assertFalse(btn.background is GradientDrawable)

        agree.isChecked = true
        a.click(R.id.btnPwdLogin)
        a.findViewById<EditText>(R.id.etEmail).setText("not-an-email")
        a.click(R.id.btnEmailGo)
        // This is asserted without awaiting, so the format rule is applied in the app before any
        // request.
        assertEquals("请输入正确的邮箱地址", a.text(R.id.errorText))
        assertTrue(a.shown(R.id.errorText))
        a.click(R.id.btnBack)
        assertTrue(a.shown(R.id.modeGroup))

        a.click(R.id.btnPwdLogin)
        a.findViewById<EditText>(R.id.etEmail).setText("rule@example.com")
        a.click(R.id.btnEmailGo)
        await("password step") { a.shown(R.id.passwordGroup) }
        a.findViewById<EditText>(R.id.etPassword).setText("short")
        a.click(R.id.btnLogin)
        // Five characters fail the eight-character minimum at once, also without a server round
        // trip.
        assertEquals("密码至少 8 位", a.text(R.id.errorText))
        a.findViewById<EditText>(R.id.etPassword).setText("wrong-password")
        a.click(R.id.btnLogin)
        await("server message") { a.text(R.id.errorText) == "邮箱或密码错误" }
        a.click(R.id.btnBack)
        // Back from the password step returns to the email step; unticking the agreement then
        // jumps to the mode choice.
        assertTrue(a.shown(R.id.emailGroup))
        agree.isChecked = false
        assertTrue(a.shown(R.id.modeGroup))

        agree.isChecked = true
        a.click(R.id.btnPwdLogin)
        a.findViewById<EditText>(R.id.etEmail).setText("fresh@example.com")
        a.click(R.id.btnEmailGo)
        // An unregistered email in password mode makes the app switch to code login and mail a
        // code.
        await("switched to code login") { a.shown(R.id.codeGroup) && "to fresh@example.com" in stubLog() }
        assertTrue(ShadowToast.showedToast("该邮箱尚未注册，已切换为验证码登录（=注册）"))
        a.findViewById<EditText>(R.id.etCode).setText("12345")
        a.click(R.id.btnVerify)
        // Five digits fail the six-digit rule locally.
        assertEquals("请输入 6 位数字验证码", a.text(R.id.errorText))
        // Takes the mailed code plus one, wrapped to six digits: 999999 becomes 000000 and 012345
        // becomes 012346, so the result always differs from the real code.
        val wrong = ((mailedCode("fresh@example.com").toInt() + 1) % 1000000).toString().padStart(6, '0')
        a.findViewById<EditText>(R.id.etCode).setText(wrong)
        a.click(R.id.btnVerify)
        await("server message") { a.text(R.id.errorText) == "验证码错误或已过期" }
        assertTrue(SessionManager.load(app) == null)
    }

    /** Agrees, picks email login, enters [email] and runs the code step and the set-password step. */
    private fun registerByCode(email: String, pwd: String): LoginActivity {
        // MainActivity, launched without a session, supplies the login intent it starts.
        val a = launch(LoginActivity::class.java, launch(MainActivity::class.java, launcher()).started())
        a.findViewById<CheckBox>(R.id.cbAgree).isChecked = true
        a.click(R.id.btnEmailLogin)
        a.findViewById<EditText>(R.id.etEmail).setText(email)
        a.click(R.id.btnEmailGo)
        // The code step shows right after the email step, without awaiting.
        assertTrue(a.shown(R.id.codeGroup))
        await("countdown") { a.text(R.id.btnSendCode).startsWith("重新发送 (") }
        // The send button stays disabled while its countdown runs.
        assertFalse(a.findViewById<View>(R.id.btnSendCode).isEnabled)
        a.findViewById<EditText>(R.id.etCode).setText(mailedCode(email))
        a.click(R.id.btnVerify)
        await("set-password step") { a.shown(R.id.setPasswordGroup) }
        a.findViewById<EditText>(R.id.etNewPwd).setText(pwd)
        a.click(R.id.btnSetPwd)
        await("session saved") { SessionManager.load(app) != null }
        return a
    }
}
