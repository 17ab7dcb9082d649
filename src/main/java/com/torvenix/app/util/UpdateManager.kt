/*
 * Checks the server for a newer build and shows a centered dialog with the release notes. If the
 * user accepts, it downloads the APK into the cache directory, verifies it and passes it to the
 * system package installer. The flow is maybeCheck, then check, then handleCheckResp, then show on
 * the UI thread. The download runs on a single background thread and posts its result back to the
 * main thread, which either installs or reports failure. A preferences file keeps the skipped
 * version code and an install-pending flag, which resumeInstallIfPending reads when the activity
 * comes back to finish an interrupted install.
 */
package com.torvenix.app.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.torvenix.app.R
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * 应用内更新：后台查 /api/app/update/check；有新版则弹框显示更新内容（Android 12+ 背景模糊）。
 * 强制更新(force) 不可跳过；普通更新保留「暂时跳过」。下载 APK 校验后唤起系统安装。
 * 安装权限未授予时记 install_pending，回前台时重新唤起。
 */
object UpdateManager {

    /**
     * Parsed from the response's "latest" object; md5 is null when the server sends a blank value,
     * and downloadUrl may be a path relative to the built-in host.
     */
    data class Info(
        val versionCode: Int,
        val versionName: String,
        val notes: String,
        val force: Boolean,
        val md5: String?,
        val downloadUrl: String
    )

    private const val PREFS = "oevu_update"
    private const val KEY_SKIPPED = "skipped_code"
    private const val KEY_PENDING = "install_pending"
    /**
     * Fixed file name in cacheDir, shared by download, install and resumeInstallIfPending; each
     * download attempt overwrites it.
     */
    private const val APK_TMP = "torvenix-update.apk"

    /**
     * With a single thread, a second download queues behind the first instead of writing the same
     * file at the same time.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set on the io thread when a download starts and cleared on the main thread after its result,
     * so resumeInstallIfPending leaves a partly written APK alone.
     */
    @Volatile private var downloading = false

    /**
     * Returns 0 on any failure, so every server version_code above 0 then counts as newer; on P
     * and later the long code is narrowed to Int.
     */
    private fun currentCode(ctx: Context): Int = try {
        val p = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) p.longVersionCode.toInt() else @Suppress("DEPRECATION") p.versionCode
    } catch (e: Exception) { 0 }

    /** 延迟 delayMs 后再查更新。 */
    fun maybeCheck(activity: Activity, delayMs: Long = 2500) {
        // The delayed check runs on the main looper, and check re-tests whether the activity is
        // still alive because it may have finished during the delay.
        main.postDelayed({ check(activity) }, delayMs)
    }

    private fun check(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return
        val code = currentCode(activity)
        // handleCheckResp moves to the UI thread itself, so this callback does not need to run on
        // the main thread.
        LoginApi.request("GET", "/api/app/update/check?code=$code", null, null) { r ->
            if (!r.ok) {
                // 请求失败 → 15s 后静默重试一次
                main.postDelayed({
                    // Only one retry is made: if r2 fails too, handleCheckResp returns at once
                    // because r2 is not ok.
                    if (activity.isFinishing || activity.isDestroyed) return@postDelayed
                    LoginApi.request("GET", "/api/app/update/check?code=$code", null, null) { r2 ->
                        handleCheckResp(activity, code, r2)
                    }
                }, 15000)
                return@request
            }
            handleCheckResp(activity, code, r)
        }
    }

    private fun handleCheckResp(activity: Activity, code: Int, r: LoginApi.Resp) {
        if (!r.ok) return
        val j = r.json ?: return
        if (!j.optBoolean("has_update", false)) return
        val latest = j.optJSONObject("latest") ?: return
        val vc = latest.optInt("version_code", 0)
        val vn = latest.optString("version_name", "")
        val notes = latest.optString("notes", "")
        val force = latest.optBoolean("force", false)
        val md5 = latest.optString("md5", "").ifBlank { null }
        val dl = latest.optString("download_url", "/api/app/update/download")
        val info = Info(vc, vn, notes, force, md5, dl)
        // Ignores an offer that is not strictly newer; for example, installed code 42 with latest
        // 42 shows nothing.
        if (info.versionCode <= code || info.versionName.isBlank()) return
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A skip matches only the stored code, so after skipping 42 a later 43 still shows, and a
        // forced update ignores the skip entirely.
        if (!info.force && prefs.getInt(KEY_SKIPPED, 0) == info.versionCode) return
        activity.runOnUiThread {
            if (!activity.isFinishing && !activity.isDestroyed) show(activity, info)
        }
    }

    /** 弹框背景模糊（Android 12+）。 */
    private fun applyFrost(w: Window, activity: Activity) {
        // Below Android 12 the window keeps its default dim and gets no blur.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        w.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
        w.setDimAmount(0.20f)
        val lp = w.attributes
        // The radius is 48 dp converted to pixels, for example 144 px at density 3.0.
        lp.blurBehindRadius = (48 * activity.resources.displayMetrics.density).toInt()
        w.attributes = lp
    }

    private fun show(activity: Activity, info: Info) {
        if (activity.isFinishing || activity.isDestroyed) return
        val v = LayoutInflater.from(activity).inflate(R.layout.dialog_update, null)
        val tvTitle = v.findViewById<TextView>(R.id.tvUpdTitle)
        val tvNotes = v.findViewById<TextView>(R.id.tvUpdNotes)
        val btnLater = v.findViewById<TextView>(R.id.btnUpdLater)
        val btnNow = v.findViewById<TextView>(R.id.btnUpdNow)
        val btnBox = v.findViewById<View>(R.id.updBtnBox)
        val progBox = v.findViewById<View>(R.id.updProgressBox)
        val pb = v.findViewById<ProgressBar>(R.id.pbUpd)
        val tvPct = v.findViewById<TextView>(R.id.tvUpdPct)

        tvTitle.text = activity.getString(R.string.update_title) + " v" + info.versionName
        tvNotes.text = info.notes.ifBlank { activity.getString(R.string.update_downloading) }
        // A forced update hides this button, so the only remaining choice is to download.
        btnLater.visibility = if (info.force) View.GONE else View.VISIBLE

        val dlg = Dialog(activity)
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dlg.setContentView(v)
        dlg.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            // The dialog is 84% of the screen width, for example 907 px on a 1080 px screen.
            setLayout((activity.resources.displayMetrics.widthPixels * 0.84f).toInt(),
                WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
            applyFrost(this, activity)
        }
        // A forced dialog cannot be cancelled by back or outside touches; it closes only when the
        // download fails or install dismisses it.
        dlg.setCancelable(!info.force)
        dlg.setCanceledOnTouchOutside(!info.force)

        btnLater.setOnClickListener {
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putInt(KEY_SKIPPED, info.versionCode).apply()
            dlg.dismiss()
        }
        // Hiding the button row here prevents a second tap from starting another download from
        // this dialog.
        btnNow.setOnClickListener {
            btnBox.visibility = View.GONE
            progBox.visibility = View.VISIBLE
            tvNotes.text = activity.getString(R.string.update_downloading)
            download(activity, info, dlg, pb, tvPct)
        }
        dlg.show()
    }

    private fun download(activity: Activity, info: Info, dlg: Dialog, pb: ProgressBar, tvPct: TextView) {
        io.execute {
            downloading = true
            var ok = false
            val tries = 3
            for (t in 1..tries) {
                try {
                    // Any URL starting with "http" is used as is; anything else is treated as a
                    // path on the fixed host.
                    val url = if (info.downloadUrl.startsWith("http")) info.downloadUrl else "https://app-host.example" + info.downloadUrl
                    val conn = URL(url).openConnection() as HttpURLConnection
                    conn.connectTimeout = 15000
                    conn.readTimeout = 60000
                    conn.instanceFollowRedirects = true
                    // With an unknown length (-1), no progress is posted and the length check
                    // after the download is skipped.
                    val total = conn.contentLengthLong  // 头 Content-Length 可能 -1
                    val outFile = File(activity.cacheDir, APK_TMP)
                    conn.inputStream.use { ins ->
                        FileOutputStream(outFile).use { os ->
                            val buf = ByteArray(65536)
                            var done = 0L
                            var n: Int
                            var lastPct = -1
                            while (ins.read(buf).also { n = it } >= 0) {
                                os.write(buf, 0, n)
                                done += n
                                if (total > 0) {
                                    // For example, 3,000,000 of 12,000,000 bytes gives 25. A post
                                    // is made only when the whole percent changes, so there are at
                                    // most 101 UI posts per attempt.
                                    val p = ((done * 100) / total).toInt().coerceIn(0, 100)
                                    if (p != lastPct) {
                                        lastPct = p
                                        main.post {
                                            if (!activity.isFinishing) {
                                                pb.progress = p; tvPct.text = "$p%"
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // 长度与 MD5 校验（无 md5 则跳过 MD5）
                    if (total > 0 && outFile.length() != total) continue
                    // A length or MD5 mismatch moves on to the next of the three attempts with a
                    // fresh download. The MD5 check compares this file's lowercase hex digest
                    // exactly with the server's string.
                    if (info.md5 != null) {
                        val got = md5(outFile)
                        if (got != info.md5) continue
                    }
                    // 包名校验：与本应用包名不符则重试
                    val apkPi = activity.packageManager.getPackageArchiveInfo(outFile.absolutePath, 0)
                    // An archive that cannot be parsed gives null here and also fails the check,
                    // so only an APK carrying this app's package name passes.
                    if (apkPi?.packageName != activity.packageName) continue
                    ok = true
                    break
                } catch (e: Exception) {}
            }
            // ok stays false after three failed or throwing attempts. downloading is cleared
            // before the activity check, so the flag never stays set.
            main.post {
                downloading = false
                if (activity.isFinishing) return@post
                if (!ok) {
                    Toast.makeText(activity, R.string.update_download_fail, Toast.LENGTH_SHORT).show()
                    dlg.dismiss()
                } else {
                    install(activity, dlg)
                }
            }
        }
    }

    /**
     * Returns null on a read error, which never equals a non-null expected hash, so that attempt
     * counts as failed.
     */
    private fun md5(f: File): String? = try {
        val d = MessageDigest.getInstance("MD5")
        f.inputStream().use { ins ->
            val buf = ByteArray(65536)
            var n: Int
            while (ins.read(buf).also { n = it } >= 0) d.update(buf, 0, n)
        }
        // Each byte becomes two hex digits, giving a 32-character string.
        d.digest().joinToString("") { "%02x".format(it) }
    } catch (e: Exception) { null }

    private fun install(activity: Activity, dlg: Dialog) {
        // The dialog is dismissed first, so it closes whether the installer opens, permission is
        // requested, or the file is missing.
        dlg.dismiss()
        val apk = File(activity.cacheDir, APK_TMP)
        if (!apk.exists() || apk.length() == 0L) return

        // From Android O, installing needs this app's unknown-sources permission. The pending flag
        // lets resumeInstallIfPending continue after the user returns from the settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()) {
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_PENDING, true).apply()
            Toast.makeText(activity, R.string.update_install_perm, Toast.LENGTH_LONG).show()
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"))
            )
            return
        }
        launchInstall(activity, apk)
    }

    /** 回前台时：若有待安装标记且已获安装权限，则重新唤起安装。 */
    fun resumeInstallIfPending(activity: Activity) {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(KEY_PENDING, false)) {
            // 无待安装标记且不在下载中：删除残留 APK
            if (!downloading) File(activity.cacheDir, APK_TMP).delete()
            return
        }
        // Without permission the flag stays set, so a later resume tries again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()) return
        val apk = File(activity.cacheDir, APK_TMP)
        if (apk.exists() && apk.length() > 0) launchInstall(activity, apk)
        // The flag is cleared even when the APK has vanished, so a missing file is not retried
        // forever.
        prefs.edit().putBoolean(KEY_PENDING, false).apply()
    }

    private fun launchInstall(activity: Activity, apk: File) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_PENDING, false).apply()
        // Needs a FileProvider declared with the authority "<package>.fileprovider" whose paths
        // include cacheDir; otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI, and NEW_TASK starts the
            // installer in its own task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try { activity.startActivity(intent) }
        catch (e: Exception) { Toast.makeText(activity, R.string.update_download_fail, Toast.LENGTH_SHORT).show() }
    }
}
