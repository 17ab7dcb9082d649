/*
 * Runs each HTTP call on a pooled background thread and posts the parsed answer back to the main
 * looper. The callback runs there for every request, including one whose call throws an exception.
 * The base URL is read from the system property on every call, so it can change between requests.
 */
package com.torvenix.app.util

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 站点 API 请求：JSON 请求体，Bearer token，网络在后台线程，回调回到主线程。
 * 基址为站点本身；系统属性 torvenix.api.base 可将其指向别处（如本机的 API 替身）。
 */
object LoginApi {

    /**
     * @param message 服务器给出的错误文本；未给出或网络失败时为 null，由调用方显示各自的兜底文案
     * @param newToken 服务器在响应头 X-New-Token 中下发的续期 token
     */
    data class Resp(val ok: Boolean, val json: JSONObject?, val message: String?, val newToken: String?)

    private const val DEFAULT_BASE = "https://app.example"

    /**
     * A cached pool gives concurrent requests their own threads and reuses threads that have gone
     * idle.
     */
    private val io = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())

    fun request(method: String, path: String, body: String?, token: String?, cb: (Resp) -> Unit) {
        io.execute {
            val resp = try {
                call(method, path, body, token)
            } catch (_: Exception) {
                // Timeouts, unreachable hosts and malformed URLs all end here, so the caller
                // cannot tell them apart.
                Resp(false, null, null, null)
            }
            main.post { cb(resp) }
        }
    }

    private fun call(method: String, path: String, body: String?, token: String?): Resp {
        val base = System.getProperty("torvenix.api.base") ?: DEFAULT_BASE
        // Trailing slashes are removed from the base only, so the path must bring its own leading
        // slash.
        val conn = URL(base.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15000
            conn.readTimeout = 20000
            conn.setRequestProperty("Accept", "application/json")
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Kotlin's toByteArray encodes UTF-8, which matches the declared charset.
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = conn.responseCode
            // Codes from 400 up read errorStream, which may be null; in that case the text is
            // empty and json is null.
            val text = (if (code < 400) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = try { JSONObject(text) } catch (_: Exception) { null }
            val message = json?.optString("message", "")?.ifBlank { null }
            // ok covers 2xx codes only, yet a 3xx or error response still returns its parsed json
            // and server message.
            return Resp(code in 200..299, json, message, conn.getHeaderField("X-New-Token"))
        } finally {
            conn.disconnect()
        }
    }
}
