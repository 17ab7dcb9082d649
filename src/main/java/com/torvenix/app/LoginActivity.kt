/*
 * Runs a multi-screen email sign-in: a mode screen, an email screen, then either a password screen
 * or a verification-code screen, and sometimes a set-password screen after that. Each screen is a
 * view group, and setGroup makes exactly one of them visible and records currentStep, which also
 * decides whether the agreement row is shown. Button handlers check input locally, then call the
 * server through api, which forwards to LoginApi.request and adopts any non-blank newToken before
 * running the callback. Every successful path stores a token and ends in finishLoginFlow, which
 * fetches /api/me, saves a SessionManager.Session and opens MainActivity. The agreement checkbox
 * must be ticked to leave the mode screen, and unticking it on any other screen sends the user
 * back there.
 */
package com.torvenix.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.torvenix.app.util.AnnouncementManager
import com.torvenix.app.util.LoginApi
import com.torvenix.app.util.SessionManager
import com.torvenix.app.util.UpdateManager

import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    // 登录流程的步骤与模式
    private companion object {
        /**
         * Step values are only compared for equality; STEP_MODE is the one step that shows the
         * agreement row and lets an unticked checkbox pass without sending the user back.
         */
        const val STEP_MODE = 0
        const val STEP_EMAIL = 1
        const val STEP_PWD = 2
        const val STEP_CODE = 3
        const val STEP_SETPWD = 4
        /**
         * pendingMode holds one of these values; it picks the label of btnEmailGo and decides
         * whether onEmailGo goes to the code screen or asks the server about a password.
         */
        const val MODE_CODE = 0  // = "邮箱登录"（免密验证码）
        const val MODE_PWD = 1   // = "密码登录"
    }

    // 登录流程
    private lateinit var btnBack: TextView
    /**
     * Shared error line for every screen; clearError hides it with INVISIBLE rather than GONE, so
     * its space stays reserved and the layout does not jump.
     */
    private lateinit var errorText: TextView
    private lateinit var modeGroup: View
    private lateinit var emailGroup: View
    private lateinit var passwordGroup: View
    private lateinit var codeGroup: View
    private lateinit var setPasswordGroup: View

    // 第一步：登录方式选择
    private lateinit var btnEmailLogin: View
    private lateinit var btnPwdLogin: View

    // 第二步：输入邮箱
    private lateinit var etEmail: EditText
    private lateinit var btnEmailGo: TextView
    private lateinit var btnHelp: TextView

    // 用户协议（选择方式前必须勾选）
    private lateinit var cbAgree: CheckBox
    private lateinit var agreementRow: View
    private lateinit var tvAgreement: TextView

    // 密码登录
    private lateinit var tvPasswordEmail: TextView
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: TextView

    // 验证码
    private lateinit var tvCodeEmail: TextView
    private lateinit var etCode: EditText
    private lateinit var btnSendCode: TextView
    private lateinit var btnVerify: TextView

    // 设置密码
    private lateinit var etNewPwd: EditText
    private lateinit var btnSetPwd: TextView
    private lateinit var tvSkipPwd: TextView

    // 当前步骤（协议行只在主页面 STEP_MODE 展示）
    private var currentStep = STEP_MODE

    // 待用模式（用户在模式屏点了哪个按钮，邮箱屏按钮显示"获取验证码"还是"下一步"）
    private var pendingMode = MODE_CODE

    /**
     * Null until a login or verify response carries a non-blank token; api also replaces it
     * whenever a response includes a non-blank newToken.
     */
    private var token: String? = null
    /**
     * Filled from the login or verify response and overwritten later by /api/me only when that
     * response has a non-blank value.
     */
    private var verifiedName = ""
    private var verifiedRole = "user"
    /**
     * Wall-clock millisecond time when resending becomes allowed; 0 means no cooldown has started,
     * so every "<= now" check passes.
     */
    private var cooldownEndAt = 0L
    /**
     * Bound to the main looper so tickRunnable can touch btnSendCode directly.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    // 正在进行的按钮抖动（未勾协议时）
    private var shakeAnim: Animator? = null

    /**
     * Remaining time is rounded up to whole seconds: with 1500 ms left, (1500 + 999) / 1000 = 2,
     * so the label reads 2s. It re-posts itself every 500 ms until the time runs out, then
     * re-enables the button and stops.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            val left = cooldownEndAt - System.currentTimeMillis()
            if (left <= 0) {
                btnSendCode.isEnabled = true
                btnSendCode.text = getString(R.string.login_send_code)
            } else {
                btnSendCode.isEnabled = false
                btnSendCode.text = "重新发送 (${(left + 999) / 1000}s)"
                mainHandler.postDelayed(this, 500)
            }
        }
    }

    /**
     * Views must be bound before any listener is set or any show method runs, because every view
     * field is lateinit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        bindViews()

        // 检查更新与公告
        UpdateManager.maybeCheck(this, 1500L)
        AnnouncementManager.maybeCheck(this, 3500L)

        // rejectAgreement returns Unit, so the labelled return both starts the shake and leaves
        // the listener; pendingMode is set only after the agreement check passes.
        btnEmailLogin.setOnClickListener { if (!ensureAgreed()) return@setOnClickListener rejectAgreement(btnEmailLogin); pendingMode = MODE_CODE; showEmailStep() }
        btnPwdLogin.setOnClickListener { if (!ensureAgreed()) return@setOnClickListener rejectAgreement(btnPwdLogin); pendingMode = MODE_PWD; showEmailStep() }
        btnEmailGo.setOnClickListener { onEmailGo() }
        btnHelp.setOnClickListener { startActivity(Intent(this, AgreementActivity::class.java)) }
        btnLogin.setOnClickListener { onPasswordLogin() }
        btnSendCode.setOnClickListener { sendCode() }
        btnVerify.setOnClickListener { onVerifyCode() }
        btnSetPwd.setOnClickListener { onSetPassword() }
        // Skipping the set-password screen still finishes login, because the token was already
        // stored by the code verification.
        tvSkipPwd.setOnClickListener { finishLoginFlow() }
        setupAgreementLink()
        // 返回：邮箱屏→主页面；密码/验证码/设密码屏→邮箱屏（主页面没有返回按钮）
        btnBack.setOnClickListener { onBack() }
        // 取消勾选立即生效
        cbAgree.setOnCheckedChangeListener { _, checked ->
            if (checked || currentStep == STEP_MODE) return@setOnCheckedChangeListener
            showModeStep()  // 任何非主页面屏（邮箱 / 密码 / 验证码 / 设密码）取消勾选都立即回到主页面，不留半成品页
            toast(getString(R.string.login_agree_first))
        }

        // Typing clears the error only while the email screen is visible, so errors shown on other
        // screens are left alone.
        etEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { if (emailGroup.visibility == View.VISIBLE) clearError() }
        })
    }

    private fun bindViews() {
        btnBack = findViewById(R.id.btnBack)
        errorText = findViewById(R.id.errorText)
        modeGroup = findViewById(R.id.modeGroup)
        btnEmailLogin = findViewById(R.id.btnEmailLogin)
        btnPwdLogin = findViewById(R.id.btnPwdLogin)
        emailGroup = findViewById(R.id.emailGroup)
        etEmail = findViewById(R.id.etEmail)
        btnEmailGo = findViewById(R.id.btnEmailGo)
        btnHelp = findViewById(R.id.btnHelp)
        cbAgree = findViewById(R.id.cbAgree)
        agreementRow = findViewById(R.id.agreementRow)
        tvAgreement = findViewById(R.id.tvAgreement)
        passwordGroup = findViewById(R.id.passwordGroup)
        tvPasswordEmail = findViewById(R.id.tvPasswordEmail)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)
        codeGroup = findViewById(R.id.codeGroup)
        tvCodeEmail = findViewById(R.id.tvCodeEmail)
        etCode = findViewById(R.id.etCode)
        btnSendCode = findViewById(R.id.btnSendCode)
        btnVerify = findViewById(R.id.btnVerify)
        setPasswordGroup = findViewById(R.id.setPasswordGroup)
        etNewPwd = findViewById(R.id.etNewPwd)
        btnSetPwd = findViewById(R.id.btnSetPwd)
        tvSkipPwd = findViewById(R.id.tvSkipPwd)
    }

    // 把「用户协议」「隐私政策」加粗可点（点击打开对应页签）
    private fun setupAgreementLink() {
        // If the view has no text, no links are added and the row stays plain.
        val text = tvAgreement.text?.toString() ?: return
        val builder = SpannableStringBuilder(text)
        // Only the first occurrence of each keyword becomes a link; a keyword missing from the
        // text is skipped.
        addAgreementLink(builder, this, "用户协议", privacy = false)
        addAgreementLink(builder, this, "隐私政策", privacy = true)
        tvAgreement.text = builder
        tvAgreement.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight stops the tapped link from showing a coloured press background.
        tvAgreement.highlightColor = Color.TRANSPARENT
    }

    private fun addAgreementLink(builder: SpannableStringBuilder, activity: LoginActivity, keyword: String, privacy: Boolean) {
        val start = builder.indexOf(keyword)
        if (start < 0) return
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span to exactly the keyword's characters, so text
        // inserted at either edge is not clickable.
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // The privacy flag goes to AgreementActivity as an extra; the help button opens
                // the same activity without it.
                activity.startActivity(Intent(activity, AgreementActivity::class.java).putExtra("privacy", privacy))
            }
            override fun updateDrawState(ds: TextPaint) {
                ds.color = activity.getColor(R.color.login_text)
                ds.isUnderlineText = false
                ds.isFakeBoldText = true
            }
        }, start, start + keyword.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    // 用户协议：进入前必须勾选
    private fun ensureAgreed(): Boolean {
        // Shows the toast itself on failure, so callers only need to stop.
        if (cbAgree.isChecked) return true
        toast(getString(R.string.login_agree_first))
        return false
    }

    // 协议没勾就点按钮：提示并让按钮短暂变红
    private fun rejectAgreement(v: View) {
        toast(getString(R.string.login_agree_first))
        // A shake still running is ended first; its end puts the original background back.
        shakeAnim?.cancel()
        // The background is read after the cancel, and cancelling fires onAnimationEnd, which
        // restores the earlier background; so on a repeated tap the saved value is the original
        // one, not the red pill.
        val saved = v.background
        v.setBackgroundResource(R.drawable.bg_pill_red)
        // 视觉警示：左右抖几下（450ms），结束后恢复原背景
        ObjectAnimator.ofFloat(v, "translationX", 0f, -16f, 16f, -12f, 12f, -6f, 6f, 0f).apply {
            duration = 450
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // translationX is reset as well, so a shake cancelled halfway does not leave
                    // the view displaced.
                    v.background = saved
                    v.translationX = 0f
                }
            })
        }.also { shakeAnim = it }.start()
    }

    // —— 步骤一：输入邮箱 ———————————————————————————————
    private fun onEmailGo() {
        // The address is checked before the agreement, so a bad address shows an error even when
        // the box is unticked.
        val email = email()
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError("请输入正确的邮箱地址"); return
        }
        // Unticking the box on this screen already returns the user to the mode screen, so this
        // check normally passes here.
        if (!ensureAgreed()) return rejectAgreement(btnEmailGo)
        clearError()
        if (pendingMode == MODE_CODE) {
            // 邮箱登录：去验证码屏并自动发码
            showCodeStep(autoSend = true)
        } else {
            checkEmailForPassword(email)
        }
    }

    // 密码登录路由：先问服务器"该邮箱是否已注册、是否有密码"，再决定走哪步
    //   - 已注册且有密码：跳密码登录屏（让用户输）
    //   - 其他情况：toast 提示 + 切换到验证码登录（验证码流程 = 注册路径）
    private fun checkEmailForPassword(email: String) {
        // The button stays disabled until the callback runs, which blocks a second submit while
        // the request is in flight.
        setLoading(btnEmailGo, true)
        api("POST", "/api/auth/check", obj("email" to email)) { resp ->
            setLoading(btnEmailGo, false)
            // On failure the user stays on the email screen with the server message or a default.
            if (!resp.ok) { showError(resp.message ?: "网络异常，请稍后再试"); return@api }
            // Missing keys or a null body count as false, so such a reply falls into the last
            // branch and switches to code login.
            val exists = resp.json?.optBoolean("exists", false) ?: false
            val hasPwd = resp.json?.optBoolean("has_pwd", false) ?: false
            clearError()
            when {
                exists && hasPwd -> showPasswordStep(email)
                // 已注册但无密码：改用验证码登录
                exists -> { toast("该邮箱尚未设置密码，请使用验证码登录"); showCodeStep(autoSend = true) }
                else   -> { toast("该邮箱尚未注册，已切换为验证码登录（=注册）"); showCodeStep(autoSend = true) }
            }
        }
    }

    // 返回：密码/验证码/设密码屏 → 邮箱屏，其余 → 主页面
    private fun onBack() {
        // Visibility is used instead of currentStep; both always agree, because setGroup sets them
        // together.
        if (passwordGroup.visibility == View.VISIBLE ||
            codeGroup.visibility == View.VISIBLE ||
            setPasswordGroup.visibility == View.VISIBLE
        ) {
            showEmailStep()
        } else {
            showModeStep()
        }
    }

    private fun onPasswordLogin() {
        val pwd = etPassword.text.toString()
        // Only a minimum length of 8 characters is checked before sending.
        if (pwd.length < 8) { showError("密码至少 8 位"); return }
        setLoading(btnLogin, true)
        api("POST", "/api/auth/login", obj("email" to email(), "pwd" to pwd)) { resp ->
            setLoading(btnLogin, false)
            // A blank or missing token counts as failure even when resp.ok is true, and then the
            // server message or the default error is shown.
            val tk = resp.json?.optString("token", "")?.takeIf { it.isNotBlank() }
            if (resp.ok && tk != null) {
                token = tk
                verifiedName = resp.json?.optString("name", "") ?: ""
                verifiedRole = resp.json?.optString("role", "user") ?: "user"
                clearError()
                finishLoginFlow()
            } else showError(resp.message ?: "邮箱或密码错误")
        }
    }

    // —— 步骤 2A：验证码 ———————————————————————————————————

    // 发送邮箱验证码并启动重发倒计时
    private fun sendCode() {
        val email = email()
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { showError("请输入正确的邮箱地址"); return }
        // Disabled at once so repeated taps cannot send twice; it is re-enabled by tickRunnable or
        // by the failure branch.
        btnSendCode.isEnabled = false

        api("POST", "/api/auth/email-code", obj("email" to email)) { resp ->
            if (resp.ok) {
                clearError()
                // 用服务端返回的 cooldown（兜底 60，限制在 10~300 秒）驱动倒计时
                val sec = (resp.json?.optInt("cooldown", 60) ?: 60).coerceIn(10, 300)
                cooldownEndAt = System.currentTimeMillis() + sec * 1000L
                // Removing pending callbacks first keeps a single tick chain running even after
                // several sends.
                mainHandler.removeCallbacks(tickRunnable)
                mainHandler.post(tickRunnable)
                toast("验证码已发送，请查收邮箱")
            } else {
                // After a failed send the button comes back only if any earlier cooldown has
                // already run out.
                btnSendCode.isEnabled = cooldownEndAt <= System.currentTimeMillis()
                showError(resp.message ?: "发送失败，请稍后再试")
            }
        }
    }

    private fun onVerifyCode() {
        val code = etCode.text.toString().trim()
        // Exactly six digits after trimming; anything else fails locally without a request.
        if (!Regex("^\\d{6}$").matches(code)) { showError("请输入 6 位数字验证码"); return }
        setLoading(btnVerify, true)
        api("POST", "/api/auth/email-verify", obj("email" to email(), "code" to code)) { resp ->
            setLoading(btnVerify, false)
            val tk = resp.json?.optString("token", "")?.takeIf { it.isNotBlank() }
            if (resp.ok && tk != null) {
                token = tk
                verifiedName = resp.json?.optString("name", "") ?: ""
                verifiedRole = resp.json?.optString("role", "user") ?: "user"
                clearError()
                // A code login can belong to an account without a password, so the status is
                // checked before finishing.
                checkPasswordStatus()
            } else showError(resp.message ?: "验证失败")
        }
    }

    // 验证码登录后：账户无密码则进入设置密码屏，否则直接完成登录
    private fun checkPasswordStatus() {
        val tk = token ?: run { finishLoginFlow(); return }
        api("GET", "/api/auth/password-status", null, token = tk) { resp ->
            val hasPwd = resp.json?.optBoolean("has_pwd", true) ?: true
            if (resp.ok && !hasPwd) {
                showSetPwdStep()
            } else {
                finishLoginFlow()
            }
        }
    }

    // —— 设置密码（验证码登录且账户无密码时触发）
    private fun onSetPassword() {
        val pwd = etNewPwd.text.toString()
        if (pwd.length < 8) { showError("密码至少 8 位"); return }
        // Setting a password needs the token from the code verification; without it only an error
        // is shown.
        val tk = token ?: run { showError("登录状态异常，请重试"); return }
        setLoading(btnSetPwd, true)
        api("POST", "/api/auth/set-password", obj("pwd" to pwd), token = tk) { resp ->
            setLoading(btnSetPwd, false)
            if (resp.ok) {
                toast("密码已设置")
                clearError()
                finishLoginFlow()
            } else showError(resp.message ?: "设置失败，请重试")
        }
    }

    // —— 统一出口：/api/me 取名字+头像 → 存会话 → 进主界面
    private fun finishLoginFlow() {
        // Without a token this returns with no message and the current screen stays.
        val tk = token ?: return
        api("GET", "/api/me", null, token = tk) { resp ->
            val j = resp.json
            // A failed /api/me call does not stop login; the name and role from the earlier login
            // response are kept.
            if (resp.ok && j != null) {
                if (j.has("name") && j.optString("name").isNotBlank()) verifiedName = j.optString("name")
                if (j.has("role") && j.optString("role").isNotBlank()) verifiedRole = j.optString("role")
            }
            // The token is read again here because api may have replaced it with a newToken from
            // this same response.
            val savedToken = token ?: return@api
            // An id that is blank or "0" is saved as an empty string; for example, id "0" gives
            // "".
            val savedId = j?.optString("id", "")?.takeIf { it.isNotBlank() && it != "0" }
                ?: ""
            val savedAvatar = j?.optString("avatar", "") ?: ""
            SessionManager.save(
                this,
                SessionManager.Session(savedToken, savedId, verifiedName, savedAvatar, verifiedRole)
            )
            toast("登录成功")
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing removes this activity, so Back from MainActivity does not return to the
            // login screens.
            finish()
        }
    }

    // —— 屏切换：统一经 setGroup 切换，保证同一时间只显示一个屏
    private fun showModeStep() {
        // INVISIBLE keeps the back button's space, so the header layout stays the same across
        // screens.
        setGroup(modeGroup)
        btnBack.visibility = View.INVISIBLE
        clearError()
        flipIn(modeGroup)
    }

    private fun showEmailStep() {
        setGroup(emailGroup)
        // 主按钮文本随 mode 定：邮箱登录 → "获取验证码"；密码登录 → "下一步"
        btnEmailGo.text = getString(if (pendingMode == MODE_CODE) R.string.login_btn_getcode else R.string.login_btn_next)
        btnBack.visibility = View.VISIBLE
        clearError()
        flipIn(emailGroup)
    }

    private fun showPasswordStep(email: String) {
        setGroup(passwordGroup)
        tvPasswordEmail.text = email
        etPassword.text?.clear()
        btnBack.visibility = View.VISIBLE
        clearError()
        flipIn(passwordGroup)
    }

    private fun showCodeStep(autoSend: Boolean) {
        setGroup(codeGroup)
        tvCodeEmail.text = email()
        etCode.text?.clear()
        btnBack.visibility = View.VISIBLE
        clearError()
        flipIn(codeGroup)
        // Auto-send is skipped while a cooldown runs, so returning to this screen does not resend,
        // and the running tick keeps showing the countdown.
        if (autoSend && cooldownEndAt <= System.currentTimeMillis()) sendCode()
    }

    private fun showSetPwdStep() {
        setGroup(setPasswordGroup)
        etNewPwd.text?.clear()
        btnBack.visibility = View.VISIBLE
        clearError()
        flipIn(setPasswordGroup)
    }

    /**
     * Groups are compared by reference, so only the exact view passed in becomes visible.
     */
    private fun setGroup(group: View) {
        // 只显示目标屏，其余屏 GONE
        modeGroup.visibility = if (group === modeGroup) View.VISIBLE else View.GONE
        emailGroup.visibility = if (group === emailGroup) View.VISIBLE else View.GONE
        passwordGroup.visibility = if (group === passwordGroup) View.VISIBLE else View.GONE
        codeGroup.visibility = if (group === codeGroup) View.VISIBLE else View.GONE
        setPasswordGroup.visibility = if (group === setPasswordGroup) View.VISIBLE else View.GONE

        // 协议行只在主页面显示：离开主页面时缩放隐藏，返回主页面时展开恢复
        currentStep = when (group) {
            // when matches with equals, which for views is identity, so any unlisted view falls
            // back to STEP_MODE.
            emailGroup -> STEP_EMAIL
            passwordGroup -> STEP_PWD
            codeGroup -> STEP_CODE
            setPasswordGroup -> STEP_SETPWD
            else -> STEP_MODE
        }
        if (currentStep == STEP_MODE) showAgreementRow() else hideAgreementRow()
    }

    // 协议行隐藏：缩放与透明度到 0，240ms 加速插值，结束后设为 INVISIBLE
    private fun hideAgreementRow() {
        // If the row is already INVISIBLE, nothing is restarted; during a running hide it is still
        // VISIBLE, so the hide starts again.
        if (agreementRow.visibility != View.VISIBLE) return
        // The pivot at the centre makes the row shrink toward its middle; before layout the width
        // and height are 0.
        agreementRow.pivotX = agreementRow.width / 2f
        agreementRow.pivotY = agreementRow.height / 2f
        agreementRow.animate().scaleX(0f).scaleY(0f).alpha(0f).setDuration(240)
            .setInterpolator(AccelerateInterpolator(1.4f))
            .withEndAction { agreementRow.visibility = View.INVISIBLE }
            .start()
    }

    // 协议行展开恢复：缩放与透明度回到 1，260ms 减速插值
    private fun showAgreementRow() {
        // Cancelling stops a pending hide, and its withEndAction runs only on a normal end, so the
        // row is not set INVISIBLE after it is shown.
        agreementRow.animate().cancel()
        agreementRow.visibility = View.VISIBLE
        agreementRow.pivotX = agreementRow.width / 2f
        agreementRow.pivotY = agreementRow.height / 2f
        agreementRow.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(260)
            .setInterpolator(DecelerateInterpolator(1.4f))
            .start()
    }

    private fun email(): String = etEmail.text.toString().trim()

    private fun showError(msg: String) {
        errorText.text = msg
        errorText.visibility = View.VISIBLE
    }

    private fun clearError() {
        errorText.visibility = View.INVISIBLE
    }

    // 所有步骤统一用翻书效果切换
    private fun flipIn(v: View) {
        // A large camera distance keeps the 90-degree rotation from looking distorted as the view
        // turns from edge-on to flat.
        v.cameraDistance = 12000f
        v.rotationY = 90f
        v.alpha = 0.25f
        v.animate().rotationY(0f).alpha(1f).setDuration(340)
            .setInterpolator(DecelerateInterpolator(1.6f)).start()
    }

    private fun setLoading(btn: TextView, loading: Boolean) {
        // The original label is kept in the view tag while loading; it is restored only if the tag
        // still holds a CharSequence.
        if (loading) { btn.tag = btn.text; btn.isEnabled = false; btn.text = "请稍候…" }
        else { btn.isEnabled = true; (btn.tag as? CharSequence)?.let { btn.text = it } }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /**
     * Every value is stored as a JSON string, and a repeated key keeps the last value given.
     */
    private fun obj(vararg pairs: Pair<String, String>): String {
        val o = JSONObject()
        for ((k, v) in pairs) o.put(k, v)
        return o.toString()
    }

    /**
     * The default token is read at call time, so each request uses the latest token, including one
     * adopted from an earlier newToken.
     */
    private fun api(method: String, path: String, body: String?, token: String? = this.token, cb: (LoginApi.Resp) -> Unit) {
        LoginApi.request(method, path, body, token) { resp ->
            resp.newToken?.takeIf { it.isNotBlank() }?.let { this.token = it }
            cb(resp)
        }
    }

    override fun onResume() {
        super.onResume()
        UpdateManager.resumeInstallIfPending(this)  // 从安装界面返回 → 接着装
    }

    override fun onDestroy() {
        // Removing the tick stops it from updating btnSendCode after the activity is destroyed.
        mainHandler.removeCallbacks(tickRunnable)
        super.onDestroy()
    }
}
