/*
 * Fetches an in-app announcement after a delay and shows it at most once per id. maybeCheck
 * schedules check on the main looper. check calls the announcement endpoint, validates the payload
 * and compares its id with the last dismissed id in SharedPreferences. If the ids differ, check
 * hops to the UI thread to show a frosted dialog. Either button stores the id through markRead.
 * Only the latest dismissed id is kept, so an older announcement returning later would show again.
 */
package com.torvenix.app.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.torvenix.app.R

/**
 * 拉取并弹出站内公告（毛玻璃底）。
 * 关闭后写入本地，同一公告不再重复打扰。
 */
object AnnouncementManager {

    /**
     * This preferences file holds a single long, the id of the last dismissed announcement.
     */
    private const val PREFS = "oevu_announcement"
    private const val KEY_READ = "read_announcement_id"

    /**
     * Main-looper handler, so the delayed check starts on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Each call posts an independent check, and the pending runnable keeps a reference to the
     * activity until it runs.
     */
    fun maybeCheck(activity: Activity, delayMs: Long = 3500L) {
        main.postDelayed({ check(activity) }, delayMs)
    }

    private fun check(activity: Activity) {
        // The activity may have finished during the delay.
        if (activity.isFinishing || activity.isDestroyed) return
        LoginApi.request("GET", "/api/app/announcement", null, null) { resp ->
            if (!resp.ok) return@request
            val j = resp.json ?: return@request
            if (!j.optBoolean("has_announcement", false)) return@request
            val a = j.optJSONObject("announcement") ?: return@request
            val id = a.optLong("id", 0L)
            val title = a.optString("title", "").trim()
            val body = a.optString("body", "")
            // A non-positive id or a blank title counts as no announcement. Because of this, the
            // stored default of 0 can never match a valid id.
            if (id <= 0L || title.isEmpty()) return@request
            val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Equal to the stored id means this announcement was already dismissed.
            if (prefs.getLong(KEY_READ, 0L) == id) return@request
            activity.runOnUiThread {
                // Checked again because the activity can finish before the posted runnable runs.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                show(activity, id, title, body)
            }
        }
    }

    private fun applyFrost(window: Window, activity: Activity) {
        // Blur behind the window needs API 31 (S). Older versions keep the default dim.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
        window.setDimAmount(0.20f)
        val params = window.attributes
        val dm = activity.resources.displayMetrics
        // A 48dp radius in pixels, for example 144 px at density 3.0.
        params.blurBehindRadius = (48 * dm.density).toInt()
        window.attributes = params
    }

    private fun show(activity: Activity, id: Long, title: String, body: String) {
        if (activity.isFinishing || activity.isDestroyed) return
        val inflater = LayoutInflater.from(activity)
        val root = inflater.inflate(R.layout.dialog_announcement, null)
        val tvTitle: TextView = root.findViewById(R.id.tvAnnTitle)
        val tvBody: TextView = root.findViewById(R.id.tvAnnBody)
        val btnCancel: TextView = root.findViewById(R.id.btnAnnCancel)
        val btnOk: TextView = root.findViewById(R.id.btnAnnOk)

        tvTitle.text = title
        // A blank body is replaced by a single space.
        tvBody.text = if (body.isBlank()) " " else body
        // Lets a long body scroll inside its TextView.
        tvBody.movementMethod = ScrollingMovementMethod.getInstance()

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(root)
        dialog.window?.let { w ->
            w.setBackgroundDrawableResource(android.R.color.transparent)
            val dm = activity.resources.displayMetrics
            // The width is 84% of the screen, for example 1080 px gives 907 px. The height wraps
            // the content.
            w.setLayout((dm.widthPixels * 0.84f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
            w.setGravity(Gravity.CENTER)
            applyFrost(w, activity)
        }
        // Outside taps do not close the dialog. The back key still cancels it, since cancelable
        // stays at its default, and then markRead is skipped, so the announcement returns on the
        // next check.
        dialog.setCanceledOnTouchOutside(false)
        btnCancel.setOnClickListener {
            markRead(activity, id)
            dialog.dismiss()
        }
        btnOk.setOnClickListener {
            markRead(activity, id)
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Overwrites the previous id. apply() writes asynchronously.
     */
    private fun markRead(activity: Activity, id: Long) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_READ, id)
            .apply()
    }
}
