/*
 * Posts a "download finished" notification whose tap opens the downloaded file in another app
 * through an ACTION_VIEW intent. notifyDownloaded returns without posting when there is no content
 * URI or when notification permission is missing on Android 13+. It then makes sure the channel
 * exists, because on Android 8+ a notification posted to a missing channel is not shown.
 */
package com.torvenix.app.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.torvenix.app.R

/**
 * 通知栏推送工具：下载完成时推一条通知，点击直接打开对应文件。
 */
object NotificationHelper {

    const val CHANNEL_ID = "downloads"

    /**
     * Channels exist only from Android 8, so older systems return at once; creating a channel
     * whose id already exists does not add a second one, which lets notifyDownloaded call this
     * before every post.
     */
    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID, "下载",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = "文件下载完成通知" }
        nm.createNotificationChannel(channel)
    }

    /**
     * @param path  本地文件路径（用于展示）
     * @param uri   内容 URI（点击打开文件）
     * @param mime  MIME 类型（用于选应用）
     */
    fun notifyDownloaded(context: Context, path: String, uri: Uri?, mime: String) {
        if (uri == null) return
        // Android 13+ 需动态授权，这里仅在已授权时才推送
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    context, android.Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) return
        }
        ensureChannel(context)

        val openIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime.substringBefore(';').ifBlank { "*/*" })
            // The read grant lets the chosen app open the content URI, and NEW_TASK is needed
            // because the context may not be an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The mask keeps the low 31 bits of the millisecond clock, so the request code converts to
        // a non-negative Int.
        val pi = PendingIntent.getActivity(
            context,
            (System.currentTimeMillis() and 0x7FFFFFFF).toInt(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_notification)
            .setContentTitle("下载完成")
            .setContentText(path)
            .setStyle(NotificationCompat.BigTextStyle().bigText(path))
            .setContentIntent(pi)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .build()

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The id is the current second, masked the same way, so two calls within one second share
        // an id and the later notification replaces the earlier one.
        nm.notify((System.currentTimeMillis() / 1000 and 0x7FFFFFFF).toInt(), notification)
    }
}
