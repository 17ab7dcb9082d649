/*
 * Fetches the user agreement, or the privacy policy when the privacy extra is true, through
 * LoginApi each time load runs. onCreate wires the retry button to load and then calls load once
 * itself.
 */
package com.torvenix.app

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.torvenix.app.util.LoginApi

/** 用户协议 / 隐私政策（extra privacy=true）页：文本从站点 API 拉取，失败可重试。 */
class AgreementActivity : AppCompatActivity() {

    private lateinit var tvBody: TextView
    private lateinit var btnRetry: View
    private var privacy = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement)
        privacy = intent.getBooleanExtra("privacy", false)
        findViewById<TextView>(R.id.tvAgreementTitle)
            .setText(if (privacy) R.string.privacy_title else R.string.agreement_title)
        tvBody = findViewById(R.id.tvAgreementBody)
        btnRetry = findViewById(R.id.btnAgreeRetry)
        btnRetry.setOnClickListener { load() }
        load()
    }

    private fun load() {
        // Each request first returns the screen to its loading state, so a retry hides the button
        // until the new answer arrives.
        btnRetry.visibility = View.GONE
        tvBody.setText(R.string.agreement_loading)
        val type = if (privacy) "privacy" else "user"
        LoginApi.request("GET", "/api/app/agreement?type=$type", null, null) { resp ->
            if (isFinishing || isDestroyed) return@request
            val text = resp.json?.optString("content", "").orEmpty()
            // A 2xx answer whose content field is missing or blank also counts as a failure.
            if (resp.ok && text.isNotBlank()) {
                tvBody.text = text
            } else {
                tvBody.setText(R.string.agreement_load_fail)
                btnRetry.visibility = View.VISIBLE
            }
        }
    }
}
