/*
 * Reads bridge.js from assets once and caches the text, and also records whether fallback
 * injection was used.
 */
package com.torvenix.app.util

import android.content.Context

object BridgeJs {
    @Volatile
    private var cached: String? = null

    @Volatile
    var fallbackInjection = false
        private set

    fun script(context: Context): String {
        // Concurrent first calls may each read the asset, and the last one to finish sets the
        // cache.
        return cached ?: context.assets.open("bridge.js").bufferedReader().use { it.readText() }
            .also { cached = it }
    }

    fun markFallback() {
        fallbackInjection = true
    }
}
