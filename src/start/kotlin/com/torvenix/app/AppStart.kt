package com.torvenix.app

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stub.ApiStub

/**
 * The app's start (README): launches the manifest's launcher activity in Robolectric, the app's Android
 * host, with LoginApi pointed at the API stand-in of stubs/ (started here on -Dport, unless
 * -Dtorvenix.api.base names a running one), follows each activity that the app starts, runs the main
 * looper past the delayed update and announcement checks, and prints the screen that shows with its
 * visible texts, and any dialog's. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        val stub = if (System.getProperty("torvenix.api.base") != null) null
        else ApiStub(Integer.getInteger("port", 0), System.out).also {
            System.setProperty("torvenix.api.base", "http://127.0.0.1:${it.port()}")
        }
        println("API: " + System.getProperty("torvenix.api.base"))
        // The device is online, as Android would report it.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)

        var next: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        repeat(20) {
            next?.let {
                println("== starts ${it.component!!.className}")
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(it.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(cls, it).setup().get()
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            next = shadowOf(activity!!).nextStartedActivity
            if (next != null && next!!.component?.packageName != app.packageName) {
                println("== opens outside the app: $next")
                next = null
            }
        }
        println("== screen: ${activity!!.javaClass.simpleName}")
        texts(activity!!.window.decorView).forEach { println("   $it") }
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
            println("== dialog")
            texts(dialog.window!!.decorView).forEach { println("   $it") }
        }
        stub?.stop()
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.ifEmpty { v.hint ?: "" }.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
