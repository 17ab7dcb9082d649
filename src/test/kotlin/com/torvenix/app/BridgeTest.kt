/*
 * Calls AndroidBridge methods directly on the object that MainActivity registered on its WebView,
 * with a signed-in session and mounted shared storage. It checks file saving, the error answers
 * and the smaller page calls.
 */
package com.torvenix.app

import android.Manifest
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Environment
import android.provider.Settings
import android.util.Base64
import android.webkit.WebView
import androidx.core.view.WindowCompat
import com.torvenix.app.bridge.AndroidBridge
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/** The page's calls, through the bridge that MainActivity registers as "AndroidBridge". */
class BridgeTest : AppTest() {
    private lateinit var main: MainActivity
    private lateinit var bridge: AndroidBridge

    @Before fun openApp() {
        // Without a session, MainActivity hands over to the login screen, so signing in must come
        // before launch.
        signIn()
        // The device's shared storage, as Android has it: Environment.isExternalStorageManager reads it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Public Downloads then resolves inside this sdcard folder.
        val storage = ShadowEnvironment.addExternalDir("sdcard").toPath()
        ShadowEnvironment.setExternalStorageDirectory(storage)
        ShadowEnvironment.setExternalStoragePublicDirectory(storage)
        main = launch(MainActivity::class.java)
        bridge = shadowOf(main.findViewById<WebView>(R.id.webView)).getJavascriptInterface("AndroidBridge") as AndroidBridge
    }

    private fun save(name: String?, bytes: ByteArray) =
        JSONObject(bridge.saveFile(name, "text/plain", Base64.encodeToString(bytes, Base64.NO_WRAP)))

    @Test fun saveFileWritesDownloadsAnswersAndNotifiesWithTheFile() {
        // Lets the download notification post on versions that require this runtime permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val bytes = "第一行\nsecond line".toByteArray()
        val answer = save("报告:1.txt", bytes)
        assertTrue(answer.toString(), answer.getBoolean("ok"))
        val path = answer.getString("path")
        // The colon has become an underscore, and the file lands in the public Download folder of
        // this storage.
        assertTrue(path, path.endsWith("/Download/报告_1.txt"))
        assertArrayEquals(bytes, File(path).readBytes())
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("下载完成", shown.extras.getString(Notification.EXTRA_TITLE))
        // The notification's tap intent views the saved file with its MIME type, and the file can
        // be read through the content resolver.
        val open = shadowOf(shown.contentIntent).savedIntent
        assertEquals("text/plain", open.type)
        assertArrayEquals(bytes, app.contentResolver.openInputStream(open.data!!)!!.use { it.readBytes() })

        // Saving the same name again gets the (1) suffix instead of overwriting the first file.
        assertTrue(save("报告:1.txt", bytes).getString("path").endsWith("/报告_1 (1).txt"))
        assertTrue(File(save(null, bytes).getString("path")).name.startsWith("download_"))
        // Without all-files access the file goes to the app's own Downloads folder.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE,
            app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED)
        val own = save("own.txt", bytes).getString("path")
        assertEquals(File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "own.txt").path, own)
    }

    @Test fun saveFileErrorsAnswerOkFalse() {
        // Empty content and invalid Base64 each answer ok false with their own message.
        assertEquals("文件内容为空", save("a.txt", ByteArray(0)).getString("message"))
        val bad = JSONObject(bridge.saveFile("a.txt", "text/plain", "@@@not base64@@@"))
        assertFalse(bad.getBoolean("ok"))
        assertEquals("base64 数据无效", bad.getString("message"))
    }

    @Test fun pageCallsReachTheApp() {
        val bar = WindowCompat.getInsetsController(main.window, main.window.decorView)
        bridge.setStatusBarColor("#FFFFFF")
        // A white bar switches the light-status-bar appearance on; 101010 without a hash is still
        // parsed and switches it off.
        assertTrue(bar.isAppearanceLightStatusBars)
        bridge.setStatusBarColor("101010")
        assertFalse(bar.isAppearanceLightStatusBars)
        bridge.setStatusBarColor("#nocolor")
        // An unreadable color leaves the bar in its dark setting.
        assertFalse(bar.isAppearanceLightStatusBars)
        bridge.toast("来自网页")
        assertEquals("来自网页", ShadowToast.getTextOfLatestToast())
        bridge.retry()
        assertEquals(MainActivity.HOME_URL, shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        bridge.openAppSettings()
        val settings = main.started()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // openAppSettings opens this package's details screen in system settings.
        assertEquals("package:com.torvenix.app", settings.dataString)
        assertEquals("1.16.4", bridge.appVersion())
    }
}
