/*
 * Picks a Downloads folder, public or the app's own, and writes the bytes under a cleaned name
 * that does not collide with an existing file. It returns the path together with a FileProvider
 * content URI. safeName runs before freeFile, so the collision check sees the cleaned name, and
 * any exception becomes a Result with ok false.
 */
package com.torvenix.app.util

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 把网页交来的文件写入 Downloads：能写公共目录时（Android 10 以下或已授予所有文件访问）写公共
 * Downloads，否则写应用自己的 Downloads 目录。同名文件不覆盖。
 */
object FileSaver {

    data class Result(val ok: Boolean, val displayPath: String, val uri: Uri?, val message: String?)

    fun save(context: Context, name: String, mime: String, bytes: ByteArray): Result = try {
        val dir = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || PermissionManager.isAllFilesGranted()) {
            @Suppress("DEPRECATION")
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        } else {
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: throw IOException("存储不可用")
        }
        /**
         * An existing folder is kept, but if mkdirs fails on a missing folder the save stops
         * before any write.
         */
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("无法创建目录 ${dir.absolutePath}")
        val file = freeFile(dir, safeName(name, mime))
        file.writeBytes(bytes)
        /**
         * This runs after the write, so if it throws, the result is ok false while the file stays
         * on disk.
         */
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        Result(true, file.absolutePath, uri, null)
    } catch (e: Exception) {
        Result(false, "", null, e.message ?: "写入失败")
    }

    /** 去掉文件名中不允许的字符；没有名字时按时间与 MIME 扩展名生成。 */
    private fun safeName(name: String, mime: String): String {
        // Path separators, reserved characters and control codes become underscores, then spaces
        // and dots are trimmed at both ends. For example, a:b.txt becomes a_b.txt, and a name made
        // only of dots falls through to the generated name.
        val clean = name.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_").trim(' ', '.')
        if (clean.isNotEmpty()) return clean
        // MIME parameters are dropped first, so text/plain; charset=utf-8 looks up text/plain, and
        // an unknown type gets bin.
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime.substringBefore(';').trim()) ?: "bin"
        // Generated names have one-second resolution, so two nameless saves in the same second
        // collide and the second gets a numbered suffix.
        return "download_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + "." + ext
    }

    /** 已存在时依次试 "名 (1).扩展名"、"名 (2).扩展名"… */
    private fun freeFile(dir: File, name: String): File {
        val base = name.substringBeforeLast('.')
        val ext = if (name.contains('.')) "." + name.substringAfterLast('.') else ""
        var file = File(dir, name)
        var i = 1
        // The number goes before the last dot, so x.tar.gz turns into x.tar (1).gz, while a name
        // without a dot gets the suffix at its end.
        while (file.exists()) file = File(dir, "$base (${i++})$ext")
        return file
    }
}
