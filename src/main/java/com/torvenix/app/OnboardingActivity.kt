/*
 * Lists the permissions PermissionManager reports as denied and, on the button press, hands the
 * request to PermissionManager.ensureAll with this screen's request code. The system's answers
 * come back through onRequestPermissionsResult and are passed on to PermissionManager.
 */
package com.torvenix.app

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.torvenix.app.util.PermissionManager

/** 登录后的一次性引导：列出将申请的权限，按钮经 PermissionManager 逐个申请，结束后记 done。 */
class OnboardingActivity : AppCompatActivity() {

    private companion object {
        const val REQ_ONBOARDING_PERMS = 2001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Computed once at creation, so the text and button label do not change when permissions
        // are granted later.
        val denied = PermissionManager.denied(this)
        val intro = TextView(this).apply {
            textSize = 16f
            text = if (denied.isEmpty()) "所需权限均已授予。"
            else "为正常使用，DemoApp 将依次申请以下权限：\n\n" + denied.joinToString("\n") { "• " + PermissionManager.label(it) }
        }
        val btn = Button(this).apply {
            text = if (denied.isEmpty()) "开始使用" else "开始授权"
            setOnClickListener { askAll() }
        }
        // 24 dp in pixels, for example 48 at density 2.0.
        val pad = (24 * resources.displayMetrics.density).toInt()
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(intro)
            addView(btn)
        })
    }

    private fun askAll() {
        PermissionManager.ensureAll(this, REQ_ONBOARDING_PERMS) {
            // The done flag is written only in this completion callback, so leaving the screen
            // with back leaves it unset.
            getSharedPreferences("oevu_onboarding", MODE_PRIVATE).edit().putBoolean("done", true).apply()
            finish()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every result goes on to PermissionManager, whatever its request code.
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
