/*
 * Asks for the app's runtime permissions one at a time and reports which of them were granted
 * during the round. runtimePermissions chooses the list by API level. ensureAll resets the
 * singleton's shared queue state and starts requestNext. Each result forwarded to
 * onRequestPermissionsResult records the grants and then asks for the next missing permission.
 * Only one round can be tracked at a time, because a new ensureAll overwrites the callback, queue
 * and request code. Separate helpers open the app-details and all-files-access settings pages.
 */
package com.torvenix.app.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference

/**
 * 应用权限申请（以 Android 13 为基准，兼容到更低系统）。
 *
 * - 媒体读取：图片/音频/视频（Android 13+）或 READ_EXTERNAL_STORAGE
 * - 通知推送：POST_NOTIFICATIONS（Android 13+ 才需动态授予）
 * - 存储写入：Android 9 及以下需 WRITE_EXTERNAL_STORAGE
 */
object PermissionManager {

    /** 按 Android 版本分支返回的运行时权限列表 */
    fun runtimePermissions(context: Context): List<String> {
        // Microphone and camera always come first, then entries by level: API 30 yields
        // RECORD_AUDIO, CAMERA, READ_EXTERNAL_STORAGE, while API 28 also adds
        // WRITE_EXTERNAL_STORAGE.
        val perms = mutableListOf<String>()
        // 录音：用于上传语音 / 音频
        perms.add(Manifest.permission.RECORD_AUDIO)
        // 相机：用于拍照上传图片
        perms.add(Manifest.permission.CAMERA)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
            perms.add(Manifest.permission.READ_MEDIA_IMAGES)
            perms.add(Manifest.permission.READ_MEDIA_AUDIO)
            perms.add(Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            perms.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
        return perms
    }

    /** 权限对应的中文说明 */
    fun label(permission: String): String = when (permission) {
        // A permission not listed here falls through to else and is shown as its raw name.
        Manifest.permission.RECORD_AUDIO -> "麦克风（上传语音/音频给 AI）"
        Manifest.permission.CAMERA -> "相机（拍照上传图片）"
        Manifest.permission.POST_NOTIFICATIONS -> "通知（下载完成提醒）"
        Manifest.permission.READ_MEDIA_IMAGES -> "照片与图片访问"
        Manifest.permission.READ_MEDIA_AUDIO -> "音频文件访问"
        Manifest.permission.READ_MEDIA_VIDEO -> "视频访问"
        Manifest.permission.READ_EXTERNAL_STORAGE -> "存储读取"
        Manifest.permission.WRITE_EXTERNAL_STORAGE -> "存储写入"
        else -> permission
    }

    /**
     * Used by denied and by requestNext, so permissions granted earlier are never asked again.
     */
    fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** 当前尚未授予的权限 */
    fun denied(context: Context): List<String> =
        runtimePermissions(context).filterNot { isGranted(context, it) }

    /** Android 11+ 的“所有文件访问”特殊权限 */
    fun isAllFilesGranted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()

    // ---- 串行申请队列（每次只申请一个）----
    private var pending = ArrayList<String>()
    /**
     * Set to null once it has been invoked, so each round reports only once.
     */
    private var callback: ((List<String>) -> Unit)? = null
    /**
     * Held weakly so the singleton does not keep a destroyed Activity alive; if it has been
     * collected when a result arrives, the queue stops there.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Results arriving with any other code are ignored by onRequestPermissionsResult.
     */
    private var requestCode: Int = 0
    /**
     * Collects only the permissions granted through this round's dialogs: if CAMERA was granted
     * before and the user now grants RECORD_AUDIO, the callback receives [RECORD_AUDIO].
     */
    private val grantedSoFar = ArrayList<String>()

    /**
     * 申请全部运行时权限（已授予的跳过）。结束后以本轮申请中被授予的权限回调 [onDone]，
     * 需在 Activity.onRequestPermissionsResult 中调用 [onRequestPermissionsResult] 驱动队列。
     */
    fun ensureAll(activity: Activity, code: Int, onDone: (granted: List<String>) -> Unit) {
        activityRef = WeakReference(activity)
        requestCode = code
        callback = onDone
        // Both lists are cleared before refilling, so nothing carries over from an earlier round.
        grantedSoFar.clear()
        pending.clear()
        pending.addAll(runtimePermissions(activity))
        requestNext(activity)
    }

    /** 重新申请（同 ensureAll，已授予的跳过） */
    fun reRequest(activity: Activity, code: Int, onDone: (granted: List<String>) -> Unit) {
        ensureAll(activity, code, onDone)
    }

    private fun requestNext(activity: Activity) {
        // Granted entries stay in pending but are skipped on every pass, and only the chosen entry
        // is removed, so a denied permission is asked at most once per round.
        val next = pending.firstOrNull { !isGranted(activity, it) }
        if (next == null) {
            val cb = callback
            callback = null
            cb?.invoke(grantedSoFar.toList())
            return
        }
        pending.remove(next)
        ActivityCompat.requestPermissions(activity, arrayOf(next), requestCode)
    }

    /** 由 Activity.onRequestPermissionsResult 转发至此以推进队列 */
    fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (code != requestCode) return
        // An interrupted request can deliver empty arrays; getOrNull then adds nothing, and the
        // queue still moves on to the next permission.
        permissions.forEachIndexed { i, p ->
            if (grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED) grantedSoFar.add(p)
        }
        activityRef?.get()?.let { requestNext(it) }
    }

    /** 打开系统应用详情页 */
    fun openAppSettings(activity: Activity) {
        // Failures such as having no handler for the settings page are ignored silently.
        try {
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.packageName, null)
            )
            activity.startActivity(intent)
        } catch (_: Exception) {
        }
    }

    /** 跳转 Android 11+ “所有文件访问”授权页 */
    fun openManageAllFiles(activity: Activity): Boolean {
        // Returns false below Android 11, where this page does not exist.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        return try {
            val intent = Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:${activity.packageName}")
            )
            activity.startActivity(intent); true
        } catch (_: Exception) {
            // Falls back to the general all-files-access list, which takes no package; the result
            // is true if either page opened.
            try {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                true
            } catch (_: Exception) { false }
        }
    }
}
