/*
 * Hosts the site in a full-screen WebView and keeps the native session, status-bar inset,
 * permissions, downloads and error overlay in step with the page. onCreate configures the WebView
 * and registers the injected scripts. Unless no local session exists, in which case it hands off
 * to the login screen, it shows the splash and loads a blank same-origin page so localStorage can
 * be read. After that first onPageFinished, adoptOrWriteSession reconciles the token and calls
 * loadHome. The splash fades only once both the logo animation and a page-ready signal have fired.
 * System permission dialogs and the file chooser return asynchronously, so the WebView requests
 * they answer are parked in fields until onRequestPermissionsResult or onActivityResult picks them
 * up.
 */
package com.torvenix.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.ScriptHandler
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import com.torvenix.app.bridge.AndroidBridge
import com.torvenix.app.util.AnnouncementManager
import com.torvenix.app.util.BridgeJs
import com.torvenix.app.util.NetworkUtil
import com.torvenix.app.util.PermissionManager
import com.torvenix.app.util.SessionManager
import com.torvenix.app.util.UpdateManager
import java.io.File
import java.util.Locale
import org.json.JSONObject

/**
 * 应用主体：沉浸式 WebView 承载网站，业务逻辑在 Web 端完成。
 * 原生壳负责：身份同步(会话嫁接)、JS Bridge、文件上传/相机/麦克风授权、
 * 系统下载、外链处理、更新与公告检查、离线提示、返回键。
 */
class MainActivity : AppCompatActivity() {

    /**
     * Request codes route results back to the right branch. REQ_CAM_CHOOSER and REQ_NOTI_SAVE have
     * no case in onRequestPermissionsResult, so their grant results are not acted on.
     */
    companion object {
        /**
         * Default first page; loadHome uses it whenever no restored URL is waiting.
         */
        const val HOME_URL = "https://app.example/apk"
        private const val HOST = "app.example"
        /**
         * Sent only as extra headers on loadHome and retryLoad, i.e. on those top-level loads, not
         * on links the user follows later.
         */
        private val BRIDGE_HEADERS = mapOf("x-oevu-client" to "apk")

        private const val REQ_FILE_CHOOSER = 1001
        private const val REQ_WEB_PERMISSION = 1002
        private const val REQ_DOWNLOAD_PERM = 1004
        private const val REQ_CAM_CHOOSER = 1005
        private const val REQ_NOTI_SAVE = 1006
        private const val KEY_LAST_URL = "last_url"
        private const val KEY_RENDER_RECREATED = "render_recreated"
        /**
         * Cached status-bar height in CSS px, used when live insets are not yet available.
         */
        private const val KEY_LAST_SB_CSS = "last_sb_css_px"
        /**
         * Splash timings: the logo animates for 900 ms, a page-ready signal waits a 400 ms buffer,
         * and 8000 ms forces the reveal regardless.
         */
        private const val SPLASH_LOGO_MS = 900L
        private const val SPLASH_MAX_MS = 8000L     // 兜底：页面一直未就绪时也收起启动页
        private const val SPLASH_READY_BUFFER_MS = 400L

        // 页面顶部安全区样式：--oevu-sb 为状态栏高度（CSS px），默认 0；
        // body 顶部留出状态栏，.drawer 额外再留 24px。
        private const val SITE_INSET_CSS =
            ":root{--oevu-sb:0px}" +
            "body{padding-top:var(--oevu-sb)!important}" +
            ".drawer{padding-top:calc(var(--oevu-sb) + 24px)!important}"

        /**
         * Only these main-frame error codes raise the error overlay; any other onReceivedError
         * code is ignored.
         */
        private val NET_ERROR_CODES = intArrayOf(
            WebViewClient.ERROR_UNKNOWN, WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT,
            WebViewClient.ERROR_IO, WebViewClient.ERROR_TIMEOUT
        )
    }

    /**
     * Views bound in onCreate; they are lateinit, so methods that can run before or after that
     * check isInitialized first.
     */
    private lateinit var root: View
    private lateinit var webView: WebView
    private lateinit var errorView: View
    private lateinit var errorTitle: TextView
    private lateinit var errorText: TextView
    private lateinit var btnRetry: Button
    private lateinit var splashView: View
    private lateinit var splashLogo: ImageView

    /**
     * Top inset in CSS px, interpolated into insetPageJs as the value of --oevu-sb.
     */
    private var safeInsetCssPx = 0   // 顶部状态栏安全区（写入 --oevu-sb）
    /**
     * Read once when the splash finishes fading; null falls back to the oevu_bg colour for the
     * status-bar icon decision.
     */
    private var pendingTopBarColor: Int? = null

    /**
     * Updated by loadHome and every onPageFinished, saved in onSaveInstanceState, and reloaded by
     * retryLoad.
     */
    private var lastUrl: String = HOME_URL
    /**
     * Time of the last back press that showed the exit toast, for the two-second double-press
     * check.
     */
    private var lastBackAt = 0L
    /**
     * True while the error overlay is up; it blocks the bootstrap fallback and redirects back
     * presses and network recovery into retryLoad.
     */
    private var errorShown = false
    /**
     * Per-instance flag, so a recreated Activity may ask for notification permission again.
     */
    private var askedNotiPerm = false

    // 重建后恢复上次页面，否则默认首页
    private var restoreUrl: String? = null

    // 启动页
    private var splashVisible = false
    /**
     * All three flags must line up before tryReveal fades the splash: logoShown after the
     * animation, pageReady from a page or timer, and revealed so the fade starts only once.
     */
    private var logoShown = false
    private var pageReady = false
    private var revealed = false

    // 文件选择 / 系统下载 / 授权
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Content URI of the pending camera photo; onActivityResult uses it only when the chooser
     * returns no other data.
     */
    private var cameraCaptureUri: Uri? = null
    /**
     * Web permission request waiting on the system dialog, with the Android permissions it was
     * mapped to.
     */
    private var pendingWebPermission: PermissionRequest? = null
    private var pendingWebPermWanted: List<String> = emptyList()

    // 会话嫁接标志
    private var sessionBootDone = false
    private var pendingSessionWrite = false

    // 当前注册的文档开始脚本；重注前先移除，避免脚本叠加
    private var bridgeScript: ScriptHandler? = null

    /**
     * Forces light mode for every resource lookup by rewriting the night bits of uiMode before the
     * base context is attached.
     */
    override fun attachBaseContext(newBase: Context) {
        // 固定为浅色模式：清除夜间位并设为 UI_MODE_NIGHT_NO，资源始终按浅色解析
        val cfg = Configuration(newBase.resources.configuration)
        // Example: uiMode 0x21 (normal type, night yes) masked with ~0x30 gives 0x01, then OR 0x10
        // gives 0x11, i.e. normal type, night no.
        cfg.uiMode = (cfg.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or Configuration.UI_MODE_NIGHT_NO
        super.attachBaseContext(newBase.createConfigurationContext(cfg))
    }

    /**
     * Order matters: the WebView must be configured before registerBridgeJs, and the inset must be
     * known before the script string is built, because insetPageJs reads safeInsetCssPx.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the screen awake for as long as this window is shown.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        errorView = findViewById(R.id.errorView)
        errorTitle = findViewById(R.id.errorTitle)
        errorText = findViewById(R.id.errorText)
        btnRetry = findViewById(R.id.btnRetry)
        splashView = findViewById(R.id.splashView)
        splashLogo = findViewById(R.id.splashLogo)
        root = findViewById(R.id.root)

        btnRetry.setOnClickListener { retryLoad() }
        setupImmersiveStatusBar()

        // The session check comes after this setup, so the WebView is configured even on the path
        // that immediately opens the login screen.
        configureWebView()
        // 先用上次已知 inset（无则 0）注册注入脚本；inset 变化后再动态更新
        safeInsetCssPx = computeSbInsetNow()
        registerBridgeJs()

        // 未登录：直接回登录页
        if (SessionManager.load(this) == null) {
            goLogin()
            return
        }

        // A URL saved by onSaveInstanceState becomes the first page loadHome opens;
        // renderRecreated carries across so the self-check recreates at most once.
        if (savedInstanceState != null) {
            restoreUrl = savedInstanceState.getString(KEY_LAST_URL)
            renderRecreated = savedInstanceState.getBoolean(KEY_RENDER_RECREATED)
        }
        // The splash starts before bootstrapSession so the blank page and token sync happen behind
        // it.
        beginSplash()
        bootstrapSession()
    }

    /** 读取当前状态栏高度（CSS px）；取不到时回落到 SharedPreferences 缓存。 */
    private fun computeSbInsetNow(): Int {
        // During onCreate the decor view usually has no insets yet, giving 0, so the cached value
        // is used. Example: a 72 px status bar at density 3.0 stores and returns 24.
        val now = ViewCompat.getRootWindowInsets(window.decorView)
            ?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0
        return if (now > 0) {
            (now / resources.displayMetrics.density).toInt().also {
                sbPrefs().edit().putInt(KEY_LAST_SB_CSS, it).apply()
            }
        } else sbPrefs().getInt(KEY_LAST_SB_CSS, 0)
    }
    /**
     * Shared by computeSbInsetNow and the insets listener for the cached inset.
     */
    private fun sbPrefs() = getSharedPreferences("oevu_ui", Context.MODE_PRIVATE)

    /**
     * Draws content under a transparent status bar and takes over inset handling: the page pads
     * its top by CSS, and the root view pads only its bottom for the keyboard.
     */
    private fun setupImmersiveStatusBar() {
        // 内容铺到状态栏下方，避让改由 listener 手动处理
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.WHITE))
        // Starts at -1 so the first dispatch always counts as a change and pushes the real inset.
        var lastInset = -1  // 仅 inset 变化时才重注
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            if (top != lastInset) {
                lastInset = top
                // Integer division truncates, e.g. 75 px at density 2.75 gives 27 CSS px.
                val cssPx = (top / resources.displayMetrics.density).toInt()
                safeInsetCssPx = cssPx
                sbPrefs().edit().putInt(KEY_LAST_SB_CSS, cssPx).apply()
                // 把新 inset 推给已加载页；下次导航由 registerBridgeJs 重注
                pushSafeInsetToPage()
                // Updates the already loaded page and re-registers the document-start script, so
                // later navigations start with the new value.
                registerBridgeJs()
            }
            // 顶部由页面 CSS 避让，底部仅按键盘高度留白
            root.setPadding(0, 0, 0, imeBottom)
            // Insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    /** 把当前 inset 写入已加载页的 --oevu-sb。 */
    private fun pushSafeInsetToPage() {
        // The insets listener can fire before configureWebView has bound the field.
        if (!::webView.isInitialized) return
        webView.evaluateJavascript(insetPageJs(), null)
    }

    /**
     * Sets --oevu-sb on the root element and appends the style block once, checked by its id, so
     * repeated pushes only change the variable. Newlines are stripped to keep one expression, and
     * the trailing true gives evaluateJavascript a plain result.
     */
    private fun insetPageJs(): String = """
        ;(function(){try{
        document.documentElement.style.setProperty('--oevu-sb','${safeInsetCssPx}px');
        if(!document.getElementById('oevu-sb-css')){
          var st=document.createElement('style');st.id='oevu-sb-css';
          st.textContent='$SITE_INSET_CSS';
          (document.head||document.documentElement).appendChild(st);
        }}catch(e){}})();true;
    """.trimIndent().replace("\n", "")

    /** 启动页：白底 + 图标 → 缩放淡入(900ms) → 页面就绪后淡出。 */
    private fun beginSplash() {
        // Resets the window to white with a transparent status bar so the splash and WebView share
        // one background.
        splashVisible = true
        window.statusBarColor = Color.TRANSPARENT
        window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.WHITE))

        // The logo grows from 94% to full size while fading in; its end action is one of the two
        // signals tryReveal needs.
        splashLogo.scaleX = 0.94f
        splashLogo.scaleY = 0.94f
        splashLogo.animate().alpha(1f).scaleX(1f).scaleY(1f)
            .setDuration(SPLASH_LOGO_MS)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction { logoShown = true; tryReveal() }
            .start()

        // 兜底：网络慢/卡在中途也不永远留在 logo
        window.decorView.postDelayed({ pageReady = true; tryReveal() }, SPLASH_MAX_MS)
    }

    /**
     * Several timers and callbacks call this, and the revealed flag makes only the first call that
     * finds every condition true start the fade.
     */
    private fun tryReveal() {
        if (!revealed && splashVisible && logoShown && pageReady) {
            revealed = true
            // Waits 200 ms, then fades over 600 ms; only at the end is the splash removed, the
            // window background switched and the status-bar icons chosen.
            splashView.animate().alpha(0f)
                .setStartDelay(200)
                .setDuration(600)
                .withEndAction {
                    splashView.visibility = View.GONE
                    splashVisible = false
                    // 去掉启动白底；顶栏用待定主题色，无则用基准底色
                    window.setBackgroundDrawable(
                        android.graphics.drawable.ColorDrawable(ContextCompat.getColor(this, R.color.oevu_bg))
                    )
                    applyTopBarColor(pendingTopBarColor ?: ContextCompat.getColor(this, R.color.oevu_bg))
                    pendingTopBarColor = null
                    // 启动页收起后检查更新与公告
                    UpdateManager.maybeCheck(this)
                    AnnouncementManager.maybeCheck(this)
                }
                .start()
        }
    }

    /** 按颜色亮度设置状态栏图标深浅（浅底深字 / 深底浅字）。 */
    fun applyTopBarColor(color: Int) {
        // Above 0.65 luminance counts as a light background and gets dark icons. White (1.0) gives
        // dark icons; grey 0x808080 (about 0.22) gives light icons.
        val light = ColorUtils.calculateLuminance(color) > 0.65
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = light
    }

    /**
     * Turns on scripts and storage for the site, wires the bridge, clients and download listener,
     * and disables debugging and forced dark rendering.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // Compatibility mode lets the WebView decide per resource whether to load insecure
            // content inside a secure page.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = true
            allowFileAccess = false
            allowContentAccess = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // UA 追加应用标识
            userAgentString = userAgentString + " DemoApp/${BuildConfig.VERSION_NAME}"
        }

        // 白底，并关闭 WebView 的强制深色 / 算法深色
        webView.setBackgroundColor(Color.WHITE)
        // These compat calls can throw on WebView builds without the feature, so failures are
        // swallowed and setup continues.
        try { WebSettingsCompat.setForceDark(webView.settings, WebSettingsCompat.FORCE_DARK_OFF) } catch (_: Throwable) {}
        try { WebSettingsCompat.setAlgorithmicDarkeningAllowed(webView.settings, false) } catch (_: Throwable) {}

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are accepted in this WebView as well as first-party ones.
            setAcceptThirdPartyCookies(webView, true)
        }
        WebView.setWebContentsDebuggingEnabled(false)

        // Exposes AndroidBridge to page scripts as window.AndroidBridge.
        webView.addJavascriptInterface(AndroidBridge(this), "AndroidBridge")
        webView.webViewClient = AppWebViewClient()
        webView.webChromeClient = AppChromeClient()

        // 网页下载交给 onNativeDownload
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            onNativeDownload(url, userAgent, contentDisposition, mimeType)
        }
    }

    /**
     * 在文档开始时注入 bridge 脚本与 inset 脚本（仅限本站源）。
     * 不支持该特性时标记回退，由 onPageStarted 在每次页面开始时注入。
     */
    private fun registerBridgeJs() {
        // Only one document-start script stays registered: the previous handle is removed first.
        // The origin set limits injection to https pages on HOST and its subdomains. If the API
        // throws, BridgeJs is switched to fallback and onPageStarted injects the bridge instead.
        val js = BridgeJs.script(this)
        val origins = setOf("https://$HOST", "https://*.$HOST")
        try {
            bridgeScript?.remove()
            // The inset script is appended, so each document starts with both the bridge and the
            // current --oevu-sb value.
            bridgeScript = WebViewCompat.addDocumentStartJavaScript(webView, js + insetPageJs(), origins)
        } catch (_: Throwable) {
            BridgeJs.markFallback()
        }
    }

    /**
     * 网页下载：
     * 1) blob:/data:：不处理，提示刷新后重试。
     * 2) http(s)：交系统 DownloadManager；Android 9 及以下先申请 WRITE_EXTERNAL_STORAGE，授权后再 enqueue。
     * 3) 其他 scheme：交 openExternal。
     */
    private fun onNativeDownload(url: String, ua: String?, disposition: String?, mime: String?) {
        // blob: and data: URLs cannot be fetched by DownloadManager, so the user is asked to retry
        // instead.
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            toast("下载未生效，请刷新页面后重试")
            return
        }
        // Anything not starting with "http" is handed to another app; http and https continue to
        // the system downloader.
        if (!url.startsWith("http")) {
            openExternal(Uri.parse(url))
            return
        }
        val pending = PendingDownload(url, ua, disposition, mime)
        // Below Android 10, writing to the public Downloads folder needs storage permission. Only
        // one download is parked, so a second request before the dialog answers replaces the
        // first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            // 暂存，等授权回调后再 enqueue
            pendingDownload = pending
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQ_DOWNLOAD_PERM)
            return
        }
        enqueueSystemDownload(pending)
    }

    /** 交系统 DownloadManager 下载到 Downloads/，透传 UA / Cookie / Referer。 */
    private fun enqueueSystemDownload(d: PendingDownload) {
        try {
            // The file name comes from the Content-Disposition header, then the URL, then the MIME
            // type, so the title and saved file match what the page served.
            val name = URLUtil.guessFileName(d.url, d.contentDisposition, d.mimeType)
            val req = DownloadManager.Request(Uri.parse(d.url)).apply {
                setTitle(name)
                setDescription("DemoApp 下载")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
                if (d.userAgent != null) addRequestHeader("User-Agent", d.userAgent)
                // Cookies and Referer are copied from the WebView, so the download request carries
                // the same session as the page.
                CookieManager.getInstance().getCookie(d.url)?.let { addRequestHeader("Cookie", it) }
                webView.url?.let { addRequestHeader("Referer", it) }
            }
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(req)
            toast("已交给系统下载：$name（Downloads/）")
        } catch (e: Exception) {
            toast("系统下载失败：${e.message ?: e.javaClass.simpleName}")
        }
    }

    /** 文件选择：按 accept 类型打开选择器，有相机权限时附带拍照入口。 */
    private fun handleShowFileChooser(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams
    ): Boolean {
        // Answers any earlier chooser callback with null before taking the new one, so the WebView
        // is not left waiting on a request that will never return.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = callback

        val accepts = params.acceptTypes?.filter { it.isNotBlank() } ?: emptyList()
        var targetType = "*/*"
        if (accepts.isNotEmpty() && accepts[0] != "*/*") {
            val t = accepts[0]
            targetType = when {
                t.startsWith("image") -> "image/*"
                t.startsWith("video") -> "video/*"
                t.startsWith("audio") -> "audio/*"
                else -> "*/*"
            }
        }
        val multiple = params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE

        // 选择图片时申请相机权限，以便提供拍照入口
        if (targetType == "image/*" && !PermissionManager.isGranted(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQ_CAM_CHOOSER)
        }

        val contentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = targetType
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
        }
        val chooser = Intent.createChooser(contentIntent, "选择文件")

        if (PermissionManager.isGranted(this, Manifest.permission.CAMERA)) {
            try {
                // The photo target lives in cacheDir and is shared through the app's FileProvider
                // authority, with write and read grants for the camera app.
                val photo = File(cacheDir, "upload_${System.currentTimeMillis()}.jpg")
                cameraCaptureUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", photo)
                val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, cameraCaptureUri)
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // The camera intent is listed next to the content pickers in the same chooser.
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(captureIntent))
            } catch (e: Exception) {
                cameraCaptureUri = null
            }
        }

        // If no activity can take the chooser, the callback is answered with null and the pending
        // state is cleared, and false goes back to the WebView.
        return try {
            @Suppress("DEPRECATION")
            startActivityForResult(chooser, REQ_FILE_CHOOSER)
            true
        } catch (e: Exception) {
            filePathCallback = null
            cameraCaptureUri = null
            callback.onReceiveValue(null)
            false
        }
    }

    /** 网页麦克风 / 摄像头权限：缺少系统权限时先申请，授权回调里再决定 grant / deny。 */
    private fun handleWebPermission(request: PermissionRequest) {
        // Only audio and video capture map to Android permissions; a request with neither is
        // denied at once. On approval, grant passes the full request.resources, including any
        // unmapped entries.
        val wanted = mutableListOf<String>()
        for (r in request.resources) {
            when (r) {
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> wanted.add(Manifest.permission.RECORD_AUDIO)
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> wanted.add(Manifest.permission.CAMERA)
            }
        }
        if (wanted.isEmpty()) {
            request.deny()
            return
        }
        // Any single missing permission parks the request and asks for the whole wanted list, so
        // the result array lines up index by index with pendingWebPermWanted.
        val missing = wanted.any { !PermissionManager.isGranted(this, it) }
        if (missing) {
            pendingWebPermission = request
            pendingWebPermWanted = wanted
            ActivityCompat.requestPermissions(this, wanted.toTypedArray(), REQ_WEB_PERMISSION)
            return
        }
        request.grant(request.resources)
    }

    // 文件选择 / 拍照结果回传给 WebView
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The callback is taken and cleared first, so a duplicate result or late answer cannot
        // reuse it.
        if (requestCode == REQ_FILE_CHOOSER) {
            val cb = filePathCallback
            filePathCallback = null
            if (cb == null) return

            // 仅在没有选择结果时才使用相机输出
            var results: Array<Uri>? = null
            if (resultCode == RESULT_OK) {
                val clip = data?.clipData
                val fromCamera = cameraCaptureUri
                val reqData = data?.data
                results = when {
                    // Precedence: the camera URI wins only when the intent carried no data and no
                    // clip. Two picked files come back through clipData as a two-item array; one
                    // picked file arrives as data.
                    fromCamera != null && reqData == null && clip == null -> arrayOf(fromCamera)
                    clip != null -> Array(clip.itemCount) { clip.getItemAt(it).uri }
                    reqData != null -> arrayOf(reqData)
                    else -> null
                }
            }
            cameraCaptureUri = null
            // Cancel, or an OK result with nothing in it, returns an empty array rather than null.
            cb.onReceiveValue(results ?: emptyArray())
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        // Both pending fields are cleared before use, so a repeated or late result finds nothing
        // to act on.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQ_WEB_PERMISSION -> {
                val req = pendingWebPermission
                val wanted = pendingWebPermWanted
                pendingWebPermission = null
                pendingWebPermWanted = emptyList()
                req ?: return
                // A missing entry counts as denied. Wanted [RECORD_AUDIO, CAMERA] with
                // grantResults [GRANTED] denies the request, because index 1 is absent.
                if (wanted.indices.any { (grantResults.getOrNull(it) ?: PackageManager.PERMISSION_DENIED) != PackageManager.PERMISSION_GRANTED }) {
                    req.deny()
                } else {
                    req.grant(req.resources)
                }
            }
            // The parked download runs only if the first result is granted; otherwise a toast
            // explains why nothing was saved.
            REQ_DOWNLOAD_PERM -> {
                val pending = pendingDownload
                pendingDownload = null
                val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                if (granted && pending != null) enqueueSystemDownload(pending)
                else toast("未授予存储权限，无法下载到 Downloads/")
            }
        }
    }

    // ---------- 会话引导 ----------

    /** 载入同源空白页，让 localStorage 可读，然后交给 adoptOrWriteSession 嫁接 token。 */
    private fun bootstrapSession() {
        // The flag makes the next onPageFinished, which is for the blank page, run
        // adoptOrWriteSession instead of the usual handling.
        pendingSessionWrite = true
        // 6s 兜底，防空白页加载异常时卡住
        window.decorView.postDelayed({
            if (!sessionBootDone && !errorShown && !isFinishing) {
                sessionBootDone = true
                loadHome()
            }
        }, 6000)
        // An empty document under the site's origin gives scripts access to that origin's
        // localStorage without loading any real page.
        webView.loadDataWithBaseURL(
            "https://$HOST/", "<!doctype html><html><body></body></html>",
            "text/html", "utf-8", null
        )
    }

    /**
     * 会话引导时的身份嫁接。优先读 WebView 已有 token 并据此纠正本地快照；
     * WebView 无 token 且本地快照存在时写入会话，随后加载首页；两者皆无则回登录页。
     */
    private fun adoptOrWriteSession() {
        // Three outcomes. A WebView token wins, overwriting the local token if it differs or
        // creating a session when there is none. A local session alone is written into
        // localStorage before home loads. Neither sends the user to login.
        webView.evaluateJavascript(
            "(function(){try{return localStorage.getItem('token');}catch(e){return null;}})()"
        ) { raw ->
            sessionBootDone = true
            val wvToken = parseJsValue(raw)
            val local = SessionManager.load(this)
            when {
                !wvToken.isNullOrBlank() -> {
                    if (local?.token != wvToken) {
                        // With no local session, the saved session has empty id, name and avatar,
                        // and role "user".
                        val s = local ?: SessionManager.Session(wvToken, "", "", "", "user")
                        SessionManager.save(this, s.copy(token = wvToken))
                    }
                    loadHome()
                }
                // loadHome waits for the write script to finish, so the first real page already
                // sees the token.
                local != null -> writeSessionToWebview(local) { loadHome() }
                else -> goLogin()
            }
        }
    }

    /**
     * Produces a double-quoted JSON string literal with quotes and control characters escaped,
     * valid to embed in the script.
     */
    private fun quoteForJs(s: String): String = JSONObject.quote(s)

    /**
     * Each field is set inside one try block, so a storage exception stops the remaining writes
     * silently; done runs when evaluation returns either way.
     */
    private fun writeSessionToWebview(s: SessionManager.Session, done: () -> Unit) {
        val js = "(function(){try{localStorage.setItem('token',${quoteForJs(s.token)});" +
                "localStorage.setItem('user_id',${quoteForJs(s.userId)});" +
                "localStorage.setItem('user_name',${quoteForJs(s.userName)});" +
                "localStorage.setItem('user_avatar',${quoteForJs(s.userAvatar)});" +
                "localStorage.setItem('user_role',${quoteForJs(s.userRole)});}catch(e){}})();"
        webView.evaluateJavascript(js) { done() }
    }

    // ---------- 登出同步 ----------

    /** onPageFinished 同源 URL 调入：页落到登录路径 / 或 token 丢失 视为登出，同步清本地。 */
    private fun checkWebLogout(url: String) {
        // A path starting with /login signs out at once. Under /apk, a blank WebView token while a
        // local session exists also counts as sign-out; other paths are left alone.
        val path = try { Uri.parse(url).path ?: "" } catch (_: Exception) { "" }
        if (path.startsWith("/login")) {
            onWebLogout()
            return
        }
        // 仅在 /apk 页检查 token 是否丢失
        if (!path.startsWith("/apk")) return
        webView.evaluateJavascript("(function(){try{return localStorage.getItem('token');}catch(e){return null;}})()") { raw ->
            val wvToken = parseJsValue(raw)
            if (wvToken.isNullOrBlank() && SessionManager.load(this) != null) onWebLogout()
        }
    }

    /**
     * Clears the stored session, tells the user, then replaces this Activity with the login
     * screen.
     */
    private fun onWebLogout() {
        SessionManager.clear(this)
        toast("已退出登录")
        goLogin()
    }

    /**
     * finish removes this Activity, so back from the login screen does not return here.
     */
    private fun goLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    // ---------- URL / 错误 ----------

    private fun isSameHost(url: String): Boolean {
        return try {
            val h = Uri.parse(url).host?.lowercase()
            h == HOST || h?.endsWith(".$HOST") == true
        } catch (_: Exception) { false }
    }

    /**
     * evaluateJavascript returns a JSON-encoded value, so it is wrapped as {"v":...} to decode.
     * "\"abc\"" gives abc; "null", blank or "\"\"" give null; if parsing fails, surrounding quotes
     * are stripped by hand.
     */
    private fun parseJsValue(v: String?): String? {
        if (v.isNullOrBlank() || v == "null") return null
        return try { JSONObject("{\"v\":$v}").optString("v").ifBlank { null } }
        catch (_: Exception) { v.trim().removeSurrounding("\"").ifBlank { null } }
    }

    /**
     * restoreUrl is used once and then cleared; lastUrl is set before the offline check so
     * retryLoad targets the same page.
     */
    internal fun loadHome() {
        val url = restoreUrl ?: HOME_URL
        restoreUrl = null
        lastUrl = url
        if (!NetworkUtil.isOnline(this)) {
            showError(getString(R.string.error_offline_title), getString(R.string.error_offline_detail))
            return
        }
        webView.loadUrl(url, BRIDGE_HEADERS)
    }

    /**
     * Offline shows the overlay again; otherwise the overlay is hidden before reloading lastUrl
     * with the client header.
     */
    fun retryLoad() {
        if (!NetworkUtil.isOnline(this)) {
            showError(getString(R.string.error_offline_title), getString(R.string.error_offline_detail))
            return
        }
        hideError()
        webView.loadUrl(lastUrl, BRIDGE_HEADERS)
    }

    /**
     * Besides showing the overlay, this schedules the splash to fade 600 ms later if it is still
     * up, so an error does not wait for the 8 s fallback.
     */
    private fun showError(title: String, detail: String?) {
        errorShown = true
        errorTitle.text = title
        errorText.text = detail ?: ""
        errorView.visibility = View.VISIBLE
        // 出错时 600ms 后收起启动页，避免等满 8s
        if (splashVisible && !revealed) {
            window.decorView.postDelayed({ pageReady = true; tryReveal() }, 600)
        }
    }

    private fun hideError() {
        errorShown = false
        errorView.visibility = View.GONE
    }

    // ---------- 外链 / 通知 / 返回 ----------

    private fun openExternal(uri: Uri) {
        // A missing handler for the URI becomes a toast instead of a crash.
        try { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
        catch (_: Exception) { toast("无法打开链接") }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /** Android 13+ 通知权限：未授权时仅请求一次。 */
    fun maybeAskNotificationPerm() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (!askedNotiPerm && !PermissionManager.isGranted(this, Manifest.permission.POST_NOTIFICATIONS)) {
            askedNotiPerm = true
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTI_SAVE)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 错误态下返回键即重试
        if (errorShown) {
            retryLoad()
            return
        }
        when {
            webView.canGoBack() -> webView.goBack()
            else -> {
                val now = System.currentTimeMillis()
                if (now - lastBackAt < 2000) finishAffinity()
                else {
                    lastBackAt = now
                    toast("再按一次退出 DemoApp")
                }
            }
        }
    }

    /**
     * The WebView state is saved into the bundle, but onCreate reopens the page through
     * KEY_LAST_URL and loadHome.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_LAST_URL, lastUrl)
        outState.putBoolean(KEY_RENDER_RECREATED, renderRecreated)
        webView.saveState(outState)
    }

    /**
     * Cookies are flushed on pause so they persist if the process is killed in the background.
     */
    override fun onPause() { webView.onPause(); CookieManager.getInstance().flush(); super.onPause() }

    /**
     * Runs on every resume, so the render self-check, pending update install and onboarding check
     * each get a chance after returning from other screens.
     */
    override fun onResume() {
        super.onResume()
        webView.onResume()
        // 恢复后强制重绘
        webView.invalidate()
        scheduleRenderSelfCheck()
        // 继续待安装的更新
        UpdateManager.resumeInstallIfPending(this)
        // 已登录且未看过引导 → 打开引导页
        maybeOnboard()
    }

    // 渲染自检：4s 后对窗口截图降采样，统计顶部取样区深色像素，过少则判定渲染异常并重建
    private var renderCheckDone = false
    // 自检已重建过一次：经 onSaveInstanceState 带给新实例，之后不再因自检重建
    private var renderRecreated = false
    private fun scheduleRenderSelfCheck() {
        // Runs once per Activity instance. An instance that the check has already recreated still
        // checks, but never recreates again, so a light page cannot reload in a loop.
        if (renderCheckDone || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // The check fires 4 s after the first resume and is skipped if the splash is still up, the
        // page was never marked ready, or the view has no size.
        renderCheckDone = true
        window.decorView.postDelayed({
            if (isFinishing || isDestroyed || !pageReady || splashVisible || !::webView.isInitialized) return@postDelayed
            val w = webView.width; val h = webView.height
            if (w == 0 || h == 0) return@postDelayed
            // PixelCopy 异步；按 1/4×1/4 降采样
            val bmp = Bitmap.createBitmap((w / 4).coerceAtLeast(1), (h / 4).coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            android.view.PixelCopy.request(window, bmp, { result ->
                var dark = -1
                if (result == android.view.PixelCopy.SUCCESS && !isFinishing && !isDestroyed) {
                    dark = 0
                    // Samples rows 40–79 and columns 0–79 of the scaled bitmap, 3200 pixels,
                    // roughly the top-left 320×160 window pixels starting 160 px down. A pixel
                    // counts as dark when all three channels are below 130.
                    for (y in 40 until 80) for (x in 0 until 80) {
                        val c = bmp.getPixel(x, y)
                        if (Color.red(c) < 130 && Color.green(c) < 130 && Color.blue(c) < 130) dark++
                    }
                    // 深色像素过少视为未正常渲染，重建 Activity
                    if (dark < 3 && !renderRecreated) { renderRecreated = true; recreate() }
                }
                // 始终记录自检结果
                android.util.Log.d("OevuSelfCheck", "result=$result dark=$dark url=${webView.url?.take(40)}")
            }, android.os.Handler(android.os.Looper.getMainLooper()))
        }, 4000)
    }

    // ---------- 引导 ----------

    private fun maybeOnboard() {
        // Called on every resume; SINGLE_TOP avoids stacking a second onboarding screen. The
        // "done" flag is only read here.
        if (SessionManager.load(this) == null) return  // Onboarding 仅已登录
        val prefs = getSharedPreferences("oevu_onboarding", MODE_PRIVATE)
        if (prefs.getBoolean("done", false)) return
        startActivity(Intent(this, OnboardingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    // ---------- 网络回调 ----------

    // 网络恢复时若处于错误态则重试
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            runOnUiThread { if (errorShown) retryLoad() }
        }
    }

    /**
     * Registered in onStart and removed in onStop, so network recovery triggers a retry only while
     * the Activity is visible.
     */
    override fun onStart() {
        super.onStart()
        try {
            (getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager)
                ?.registerDefaultNetworkCallback(networkCallback)
        } catch (_: Exception) {
        }
    }

    override fun onStop() {
        try {
            (getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager)
                ?.unregisterNetworkCallback(networkCallback)
        } catch (_: Exception) {
        }
        super.onStop()
    }

    /**
     * The WebView is destroyed only if onCreate got far enough to bind it.
     */
    override fun onDestroy() {
        if (::webView.isInitialized) webView.destroy()
        super.onDestroy()
    }

    // ---------- 下载 pending ----------

    private data class PendingDownload(
        val url: String,
        val userAgent: String?,
        val contentDisposition: String?,
        val mimeType: String?
    )

    private var pendingDownload: PendingDownload? = null

    // ---------- WebViewClient ----------

    private inner class AppWebViewClient : WebViewClient() {

        /**
         * Non-web schemes and foreign hosts open outside the app, login-type paths sign the user
         * out, and returning false lets the WebView load the remaining same-site URLs.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            val scheme = uri.scheme?.lowercase() ?: return false
            if (scheme != "http" && scheme != "https") {
                // 非 http(s) scheme 交给系统
                openExternal(uri)
                return true
            }
            val host = uri.host?.lowercase() ?: return false
            if (host != HOST && !host.endsWith(".$HOST")) {
                // 其他主机链接交给系统浏览器
                openExternal(uri)
                return true
            }
            val path = uri.path ?: ""
            // "/login" and "/login.html" match, and so does anything under "/user/apk". "/loginx"
            // does not, and "/apk/login" is checked later by checkWebLogout.
            if (path == "/login" || path.startsWith("/login.") || path.startsWith("/user/apk")) {
                // 导航到登录页 = 登出，同步退出状态
                runOnUiThread { onWebLogout() }
                return true
            }
            return false
        }

        /**
         * Every non-data: page gets the current inset pushed as it starts; in fallback mode the
         * bridge script is also evaluated here, because no document-start script exists.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // data: 空白页不注入
            if (!url.startsWith("data:")) pushSafeInsetToPage()
            // 文档开始注入不可用时，由此在每个页面注入 bridge 脚本
            if (BridgeJs.fallbackInjection && !url.startsWith("data:")) {
                view.evaluateJavascript(BridgeJs.script(this@MainActivity), null)
            }
        }

        /**
         * A renderer crash ends the whole app process instead of rebuilding the WebView in this
         * instance.
         */
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // 渲染进程崩溃：直接结束本进程
            android.os.Process.killProcess(android.os.Process.myPid())
            return true
        }

        /**
         * lastUrl tracks the finished page, including redirects, and cookies are flushed after
         * each load.
         */
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            lastUrl = url
            CookieManager.getInstance().flush()
            if (pendingSessionWrite) {
                pendingSessionWrite = false
                adoptOrWriteSession()
                // 此处只走会话引导，启动页由兜底延时收起
                return
            }
            // Logout detection runs only for this site's pages, and the splash waits a 400 ms
            // buffer before counting the page as ready.
            if (isSameHost(url)) checkWebLogout(url)
            // 页面加载完成，稍作缓冲后收起启动页
            if (splashVisible && !revealed) {
                window.decorView.postDelayed({ pageReady = true; tryReveal() }, SPLASH_READY_BUFFER_MS)
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Sub-resource failures and other error codes leave the page as it is; the description
            // is shown when present.
            if (request.isForMainFrame && NET_ERROR_CODES.contains(error.errorCode)) {
                showError(getString(R.string.error_page_title),
                    error.description?.toString() ?: getString(R.string.error_offline_detail))
            }
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
            // Any main-frame status of 400 or above shows the overlay with the bare code, e.g.
            // "HTTP 502".
            if (request.isForMainFrame && response.statusCode >= 400) {
                showError(getString(R.string.error_page_title), "HTTP ${response.statusCode}")
            }
        }
    }

    // ---------- WebChromeClient ----------

    private inner class AppChromeClient : WebChromeClient() {

        /**
         * Delegates to handleShowFileChooser, whose boolean tells the WebView whether a chooser
         * was started.
         */
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean = handleShowFileChooser(filePathCallback, fileChooserParams)

        /**
         * The request is handled through runOnUiThread, so the permission dialog and the pending
         * fields are handled on the main thread.
         */
        override fun onPermissionRequest(request: PermissionRequest) {
            runOnUiThread { handleWebPermission(request) }
        }

        /**
         * Clears the parked request only if it is the one cancelled; a later system dialog result
         * then finds null and returns.
         */
        override fun onPermissionRequestCanceled(request: PermissionRequest) {
            if (pendingWebPermission === request) {
                pendingWebPermission = null
                pendingWebPermWanted = emptyList()
            }
        }

        // 拒绝网页的地理定位请求
        @Suppress("DEPRECATION")
        override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
            // Every origin is refused, and the false retain flag means the decision is not
            // remembered.
            callback?.invoke(origin, false, false)
        }
    }
}
