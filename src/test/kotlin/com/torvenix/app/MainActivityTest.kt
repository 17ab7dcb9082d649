/*
 * Exercises MainActivity's WebView shell by calling its WebViewClient, WebChromeClient and
 * download listener directly through Robolectric shadows. Every test starts with home, which saves
 * a session, launches from the launcher intent and plays the bootstrap handshake. In that
 * handshake the blank page is finished, the activity asks for the page's stored token by
 * JavaScript, and the test answers that script by hand. Tests that recreate the activity must run
 * bootstrap again before checking loads. The splash, the update checks and the render check are
 * timed, and these tests drive them with advance.
 */
package com.torvenix.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.torvenix.app.util.SessionManager
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These are getters rather than fields because after recreate the controller holds a new
     * activity with a new WebView, and the getters follow it.
     */
    private val main get() = controller.get()
    private val web get() = main.findViewById<WebView>(R.id.webView)
    private val client get() = shadowOf(web).webViewClient
    /**
     * The shadow clients are the ones the activity installed, so calling them plays what the
     * browser engine would report.
     */
    private val chrome get() = shadowOf(web).webChromeClient

    /** Launches signed in and plays the blank same-origin page, whose localStorage holds [pageToken]. */
    private fun home(pageToken: String? = null) {
        signIn()
        controller = Robolectric.buildActivity(MainActivity::class.java, launcher()).setup()
        bootstrap(pageToken)
    }

    private fun bootstrap(pageToken: String?) {
        assertEquals("https://app.example/", shadowOf(web).lastLoadDataWithBaseURL.baseUrl)
        // Finishing the blank page makes the activity read the page's token from localStorage.
        client.onPageFinished(web, "https://app.example/")
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("localStorage.getItem('token')"))
        // Results of evaluateJavascript arrive as JSON text, either a quoted string or the word
        // null.
        answerJs(pageToken?.let { JSONObject.quote(it) } ?: "null")
        if (pageToken == null) {
            // With no page token, the activity writes the session's token into localStorage, and
            // that second script is answered with null.
            assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("localStorage.setItem('token',\"tok-1\")"))
            answerJs(null)
        }
    }

    /**
     * Only the most recent script is answered, so each answer must follow its own evaluation
     * before the next script is issued.
     */
    private fun answerJs(value: String?) = shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(value)

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        // isForMainFrame decides whether the activity treats an error as a page failure or ignores
        // it.
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test fun signedInLaunchGraftsSessionLoadsHomeThenRevealsAndChecks() {
        home()
        assertEquals(MainActivity.HOME_URL, shadowOf(web).lastLoadedUrl)
        // Home loads with exactly one extra header naming the client, while the splash covers the
        // page.
        assertEquals(mapOf("x-oevu-client" to "apk"), shadowOf(web).lastAdditionalHttpHeaders)
        assertTrue(main.shown(R.id.splashView))
        client.onPageFinished(web, MainActivity.HOME_URL)
        answerJs("\"tok-1\"")
        // The splash is gone 2000 ms after home finishes. A further 3500 ms lets the update and
        // announcement requests go out, and the test then waits for both in the server log.
        advance(2000)
        assertEquals(View.GONE, main.findViewById<View>(R.id.splashView).visibility)
        advance(3500)
        await("update and announcement checks") {
            "GET /api/app/update/check" in stubLog() && "GET /api/app/announcement" in stubLog()
        }
    }

    @Test fun pageTokenIsAdoptedIntoTheSession() {
        home(pageToken = "web-token")
        // A page token that differs from the saved one replaces it, and the rest of the session,
        // such as the user name, is kept.
        assertEquals("web-token", SessionManager.load(app)!!.token)
        assertEquals("alice", SessionManager.load(app)!!.userName)
        assertEquals(MainActivity.HOME_URL, shadowOf(web).lastLoadedUrl)
    }

    @Test fun bridgeScriptInjectedOnPageStartAndInsetPushed() {
        home()
        client.onPageStarted(web, MainActivity.HOME_URL, null)
        // The bridge.js asset is injected unchanged when a page starts.
        assertEquals(File("src/main/assets/bridge.js").readText(), shadowOf(web).lastEvaluatedJavascript)
        val root = main.findViewById<View>(R.id.root)
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 72, 0, 0)).build()
        ViewCompat.dispatchApplyWindowInsets(root, insets)
        // Insets arrive in device pixels and reach the page in CSS pixels, so 72 px at density 2.0
        // gives 36px.
        val px = (72 / main.resources.displayMetrics.density).toInt()
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("setProperty('--oevu-sb','${px}px')"))
    }

    @Test fun errorsShowTheErrorViewAndRetry() {
        setOnline(false)
        home()
        // Offline at launch, the error view shows the not-connected title.
        assertTrue(main.shown(R.id.errorView))
        assertEquals("网络未连接", main.text(R.id.errorTitle))
        setOnline(true)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // onAvailable on the registered network callbacks hides the error, and home is the loaded
        // URL.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        assertFalse(main.shown(R.id.errorView))
        assertEquals(MainActivity.HOME_URL, shadowOf(web).lastLoadedUrl)

        val lost = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed image belongs to a subframe request, so the page keeps showing.
        client.onReceivedError(web, request("https://app.example/x.png", mainFrame = false), lost)
        assertFalse(main.shown(R.id.errorView))
        client.onPageFinished(web, "https://app.example/apk/chat")
        client.onReceivedError(web, request("https://app.example/apk/chat"), lost)
        // A main-frame failure shows the page-load-failed title with the engine's description as
        // the text.
        assertEquals("页面加载失败", main.text(R.id.errorTitle))
        assertEquals("net::ERR_NAME_NOT_RESOLVED", main.text(R.id.errorText))
        main.click(R.id.btnRetry)
        assertFalse(main.shown(R.id.errorView))
        // Retry loads the chat page again, not home.
        assertEquals("https://app.example/apk/chat", shadowOf(web).lastLoadedUrl)

        val bad = WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", emptyMap(), null)
        client.onReceivedHttpError(web, request("https://app.example/apk/chat"), bad)
        // An HTTP error on the main frame shows its status code as the error text.
        assertEquals("HTTP 502", main.text(R.id.errorText))
        @Suppress("DEPRECATION") main.onBackPressed()
        // Back first closes the error view.
        assertFalse(main.shown(R.id.errorView))
    }

    @Test fun navigationOpensOtherHostsOutsideAndLoginPathsSignOut() {
        home()
        // Same-host links stay in the WebView, and false lets the engine load them.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://app.example/apk/chat")))
        for (url in listOf("https://other.example/page", "mailto:help@example.com")) {
            // Other hosts and non-web schemes go out as ACTION_VIEW with the unchanged URL, and
            // true stops the WebView from loading them.
            assertTrue(client.shouldOverrideUrlLoading(web, request(url)))
            val out = main.started()!!
            assertEquals(Intent.ACTION_VIEW, out.action)
            assertEquals(url, out.dataString)
        }
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://app.example/user/apk")))
        // This own-host path signs the user out: the session is cleared and the login screen is
        // started.
        assertNull(SessionManager.load(app))
        assertEquals(LoginActivity::class.java.name, main.started()!!.component!!.className)

        home()
        client.onPageFinished(web, MainActivity.HOME_URL)
        // A page that reports no token also ends the session, with a signed-out toast.
        answerJs("null")
        assertNull(SessionManager.load(app))
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java.name, main.started()!!.component!!.className)
    }

    @Test fun webDownloadsGoToDownloadManagerWithHeaders() {
        home()
        CookieManager.getInstance().setCookie("https://app.example/files/report.pdf", "sid=42")
        val listener = shadowOf(web).downloadListener
        listener.onDownloadStart("https://app.example/files/report.pdf", "UA/1", "attachment; filename=\"report.pdf\"",
            "application/pdf", 3)
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        // The queued request carries the page's user agent, the cookies stored for the URL and the
        // home page as Referer.
        val headers = shadowOf(dm.getRequest(0)).requestHeaders.associate { it.first to it.second }
        assertEquals("UA/1", headers["User-Agent"])
        assertTrue(headers["Cookie"]!!.contains("sid=42"))
        assertEquals(MainActivity.HOME_URL, headers["Referer"])
        assertEquals("已交给系统下载：report.pdf（Downloads/）", ShadowToast.getTextOfLatestToast())

        listener.onDownloadStart("blob:https://app.example/1234", "UA/1", null, "text/plain", 3)
        // blob: URLs are not queued; the user is told to reload the page instead.
        assertEquals("下载未生效，请刷新页面后重试", ShadowToast.getTextOfLatestToast())
        listener.onDownloadStart("ftp://files.example/a.zip", "UA/1", null, "application/zip", 3)
        // The ftp URL is opened outside the app, so the download queue still holds only one
        // request.
        assertEquals("ftp://files.example/a.zip", main.started()!!.dataString)
        assertEquals(1, dm.requestCount)
    }

    /**
     * The last array the page's file callback received; it is null until the first answer.
     */
    private var chosen: Array<Uri>? = null

    private fun choose(accept: String, multiple: Boolean): Intent {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
            override fun getAcceptTypes() = arrayOf(accept)
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        // True means the activity took over the chooser, and the intent it started for result is
        // what the test answers.
        assertTrue(chrome.onShowFileChooser(web, ValueCallback { chosen = it }, params))
        return shadowOf(main).nextStartedActivityForResult.intent
    }

    @Test fun uploadsHandPickedFilesOrTheCameraCaptureToThePage() {
        home()
        val chooser = choose("image/png", multiple = true)
        // Without camera permission, opening the chooser first asks for that permission.
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        @Suppress("DEPRECATION") val content = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/*", content.type)
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val a = Uri.parse("content://media/1")
        val b = Uri.parse("content://media/2")
        val picked = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, picked)
        // Both ClipData items reach the page in their original order.
        assertArrayEquals(arrayOf(a, b), chosen)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val withCamera = choose("", multiple = false)
        @Suppress("DEPRECATION")
        val capture = withCamera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        @Suppress("DEPRECATION") val photo = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.torvenix.app.fileprovider", photo.authority)
        shadowOf(main).receiveResult(withCamera, Activity.RESULT_OK, null)
        // An OK result without data hands the capture URI to the page.
        assertArrayEquals(arrayOf(photo), chosen)

        shadowOf(main).receiveResult(choose("video/mp4", multiple = false), Activity.RESULT_CANCELED, null)
        // Cancelling answers an empty array rather than null.
        assertEquals(0, chosen!!.size)
    }

    private fun pageAsks(vararg resources: String): MutableList<String> {
        // Records grant or deny in order. The list is returned so that answers arriving later,
        // after the runtime permission result, still land in it.
        val answers = mutableListOf<String>()
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://app.example")
            override fun getResources() = arrayOf(*resources)
            override fun grant(granted: Array<out String>) { answers += "grant" }
            override fun deny() { answers += "deny" }
        })
        return answers
    }

    @Test fun pageMicAndCameraNeedTheRuntimePermissionAndGeolocationIsDenied() {
        home()
        val mic = pageAsks(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        // The microphone request maps to RECORD_AUDIO and waits for the user's answer.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        answerPermissions(main, grant = true)
        assertEquals(listOf("grant"), mic)
        val cam = pageAsks(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        answerPermissions(main, grant = false)
        assertEquals(listOf("deny"), cam)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // A camera that is already granted is granted to the page at once.
        assertEquals(listOf("grant"), pageAsks(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        // Other resources are denied.
        assertEquals(listOf("deny"), pageAsks(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))
        var geo: Boolean? = null
        @Suppress("DEPRECATION")
        chrome.onGeolocationPermissionsShowPrompt("https://app.example") { _, allow, _ -> geo = allow }
        // Geolocation prompts are answered with no.
        assertEquals(false, geo)
    }

    @Test @Suppress("DEPRECATION") fun backGoesThroughHistoryThenPressTwiceToExit() {
        home()
        shadowOf(web).setCanGoBack(true)
        main.onBackPressed()
        // With history available, back goes back inside the WebView.
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        main.onBackPressed()
        assertEquals("再按一次退出 DemoApp", ShadowToast.getTextOfLatestToast())
        // Without history, the first press only warns and the second press finishes the activity.
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    /** Lays the page out as the browser engine would: Robolectric's WebView keeps no frame of its own. */
    private fun renderLightPage() {
        // Robolectric's WebView has zero size, so setting View's private bounds fields gives it a
        // 320 by 470 frame to draw into.
        for ((field, px) in listOf("mRight" to 320, "mBottom" to 470)) {
            View::class.java.getDeclaredField(field).apply { isAccessible = true }.setInt(web, px)
        }
        client.onPageFinished(web, MainActivity.HOME_URL)
        answerJs("\"tok-1\"")
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun renderSelfCheckRecreatesALightPageOnlyOnce() {
        home()
        renderLightPage()
        val first = main
        advance(5000)
        // Within 5000 ms the check recreates the activity, which destroys the first instance.
        assertTrue(first.isDestroyed)
        // The new instance repeats the handshake on its own WebView.
        bootstrap(null)
        renderLightPage()
        val second = main
        advance(5000)
        // The same light page after the recreation does not trigger the check a second time.
        assertFalse(second.isDestroyed)
    }

    @Test fun lastPageRestoredAfterRecreation() {
        home()
        client.onPageFinished(web, "https://app.example/apk/chat/9")
        controller.recreate()
        // Recreation keeps the last finished URL and loads it after the handshake instead of home.
        bootstrap(null)
        assertEquals("https://app.example/apk/chat/9", shadowOf(web).lastLoadedUrl)
    }
}
