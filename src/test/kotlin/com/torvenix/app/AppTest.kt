/*
 * Base class for the Robolectric tests. Before each test it clears FileProvider's cache, starts an
 * ApiStub whose output goes to an in-memory log, points LoginApi at it and reports the device
 * online; after the test it stops the stub. Tests read the log to see requests and mailed codes,
 * and use await, advance and the Activity helpers to drive the main looper and the views.
 */
package com.torvenix.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import com.torvenix.app.util.SessionManager
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stub.ApiStub

/** Runs each test against a fresh API stand-in (stubs/) on this machine, with the device online. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected lateinit var stub: ApiStub
    /**
     * JUnit builds a new instance for each test, so the log starts empty per test but collects the
     * output of every stub that test starts.
     */
    private val log = ByteArrayOutputStream()

    @Before fun startStub() {
        // Each test gets new app folders; FileProvider would keep the roots of the test that first used it.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        startNewStub()
        setOnline(true)
    }

    @After fun stopStub() = stub.stop()

    protected fun startNewStub() {
        // Port 0 is passed and the real port is read back through port(); the stream autoflushes,
        // so the log stays current while requests run.
        stub = ApiStub(0, PrintStream(log, true, "UTF-8"))
        System.setProperty("torvenix.api.base", "http://127.0.0.1:${stub.port()}")
    }

    protected fun stubLog(): String = log.toString("UTF-8")

    protected fun mailedCode(email: String): String =
        Regex("to ${Regex.escape(email)}: code (\\d{6})").findAll(stubLog()).last().groupValues[1]

    protected fun setOnline(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        // Without the internet capability, NetworkUtil.isOnline answers false.
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Idles the main looper until [cond] holds: the stand-in answers on other threads. */
    protected fun await(what: String, cond: () -> Boolean) {
        // Tries up to 1000 rounds with a 10 ms sleep each, roughly ten seconds plus idle time,
        // before failing.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    protected fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    protected fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** The launcher intent from the app's manifest, as the home screen starts the app. */
    protected fun launcher(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    protected fun signIn() = SessionManager.save(app, SessionManager.Session("tok-1", "7", "alice", "", "user"))

    /** Answers the activity's runtime-permission request as Android's permission screen does. */
    protected fun answerPermissions(a: Activity, grant: Boolean) {
        // requestPermissions shows up as an activity started for result that carries the
        // permission names.
        val asked = shadowOf(a).nextStartedActivityForResult.intent
        val names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Granting in the shadow app as well makes later permission checks agree with the answer.
        if (grant) shadowOf(app).grantPermissions(*names)
        val results = IntArray(names.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
    }

    protected fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    protected fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    protected fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Each call takes the next started intent off Robolectric's queue, so a second call sees the
     * one after it.
     */
    protected fun Activity.started(): Intent? = shadowOf(this).nextStartedActivity
}
