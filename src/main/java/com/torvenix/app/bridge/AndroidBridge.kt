/*
 * Exposes native methods to page JavaScript. Each method reads the activity through a weak
 * reference and does nothing, or returns an error, once it is gone. Work that touches views is
 * posted with runOnUiThread, because JavascriptInterface calls arrive off the UI thread. saveFile
 * decodes base64 and hands the bytes to FileSaver. On success it posts a download notification,
 * and it always answers with a JSON string holding ok plus either path or message.
 */
package com.torvenix.app.bridge

import android.graphics.Color
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.torvenix.app.BuildConfig
import com.torvenix.app.MainActivity
import com.torvenix.app.util.FileSaver
import com.torvenix.app.util.NotificationHelper
import com.torvenix.app.util.PermissionManager
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * JS Bridge:暴露给网页端的原生方法。
 */
class AndroidBridge(activity: MainActivity) {

    /**
     * Held weakly so the bridge does not keep the activity alive.
     */
    private val activityRef = WeakReference(activity)

    /**
     * 保存文件:base64 解码 -> 通过 [FileSaver] 写入。
     * @return `{"ok":true,"path":"..."}` 或 `{"ok":false,"message":"..."}`
     */
    @JavascriptInterface
    fun saveFile(name: String?, mime: String?, base64: String?): String {
        // A closed page yields an error JSON rather than an exception.
        val activity = activityRef.get() ?: return err("页面已关闭")
        // The permission prompt is only posted. The save goes on without waiting for the user's
        // answer.
        activity.runOnUiThread { activity.maybeAskNotificationPerm() }
        return try {
            val bytes = try {
                // A null payload decodes to an empty array and fails the empty check below.
                // Malformed input is rethrown with a readable message, which the outer catch turns
                // into the JSON error.
                Base64.decode(base64 ?: "", Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                throw IllegalArgumentException("base64 数据无效")
            }
            if (bytes.isEmpty()) {
                throw IllegalArgumentException("文件内容为空")
            }
            // A null or blank mime becomes application/octet-stream here.
            val result = FileSaver.save(
                activity.applicationContext,
                name ?: "",
                if (mime.isNullOrBlank()) "application/octet-stream" else mime,
                bytes
            )
            if (result.ok) {
                // Receives the raw mime, so a null mime arrives as an empty string, not the
                // octet-stream fallback.
                NotificationHelper.notifyDownloaded(
                    activity.applicationContext,
                    result.displayPath,
                    result.uri,
                    mime ?: ""
                )
                JSONObject()
                    .put("ok", true)
                    .put("path", result.displayPath)
                    .toString()
            } else {
                JSONObject()
                    .put("ok", false)
                    .put("message", result.message)
                    .toString()
            }
        } catch (e: Throwable) {
            // Any throwable, including ones from FileSaver or the notification, becomes an
            // ok:false reply. For example, empty bytes gives the message 文件内容为空.
            err(e.message ?: "写入失败")
        }
    }

    /** 设置顶部状态栏颜色 */
    @JavascriptInterface
    fun setStatusBarColor(color: String?) {
        if (color.isNullOrBlank()) return
        val parsed = try {
            // Accepts the colour with or without a leading #, so "ff0000" becomes "#ff0000".
            // Unparseable input is silently ignored.
            Color.parseColor(if (color.startsWith("#")) color else "#$color")
        } catch (_: Exception) {
            return
        }
        val activity = activityRef.get() ?: return
        activity.runOnUiThread {
            activity.applyTopBarColor(parsed)
        }
    }

    /** 调 Toast,网页端自定义提示 */
    @JavascriptInterface
    fun toast(message: String?) {
        val activity = activityRef.get() ?: return
        activity.runOnUiThread {
            // A null message shows an empty toast.
            Toast.makeText(activity, message ?: "", Toast.LENGTH_SHORT).show()
        }
    }

    /** 网页主动触发重载 */
    @JavascriptInterface
    fun retry() {
        val activity = activityRef.get() ?: return
        activity.runOnUiThread {
            activity.retryLoad()
        }
    }

    /** 前往系统应用详情。 */
    @JavascriptInterface
    fun openAppSettings() {
        activityRef.get()?.let { activity ->
            activity.runOnUiThread {
                PermissionManager.openAppSettings(activity)
            }
        }
    }

    /** 获取 APP 版本号 */
    @JavascriptInterface
    fun appVersion(): String = BuildConfig.VERSION_NAME

    /**
     * Builds the shared failure reply. If JSONObject throws, it falls back to a hand-built string
     * of the same shape.
     */
    private fun err(message: String): String {
        return try {
            JSONObject()
                .put("ok", false)
                .put("message", message)
                .toString()
        } catch (_: Throwable) {
            "{\"ok\":false,\"message\":\"$message\"}"
        }
    }
}
