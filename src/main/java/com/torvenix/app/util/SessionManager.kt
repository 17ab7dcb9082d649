/*
 * Keeps the signed-in user's session in a private SharedPreferences file. save writes all five
 * fields, updateToken replaces only the token, clear wipes the file, and load rebuilds a Session.
 * A missing or blank token means there is no session, so load returns null even when user fields
 * are still stored.
 */
package com.torvenix.app.util

import android.content.Context

object SessionManager {

    private const val PREFS = "oevu_session"

    data class Session(
        val token: String,
        val userId: String,
        val userName: String,
        val userAvatar: String,
        val userRole: String
    )

    /**
     * Missing user fields come back as "", and a missing role comes back as "user".
     */
    fun load(context: Context): Session? {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val token = sp.getString("token", null)
        if (token.isNullOrBlank()) return null
        return Session(
            token = token,
            userId = sp.getString("user_id", "").orEmpty(),
            userName = sp.getString("user_name", "").orEmpty(),
            userAvatar = sp.getString("user_avatar", "").orEmpty(),
            userRole = sp.getString("user_role", "user") ?: "user"
        )
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so a load straight
     * after a save already sees the new values.
     */
    fun save(context: Context, s: Session) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("token", s.token)
            .putString("user_id", s.userId)
            .putString("user_name", s.userName)
            .putString("user_avatar", s.userAvatar)
            .putString("user_role", s.userRole)
            .apply()
    }

    /**
     * User fields are left as they are; storing a blank token here makes the next load return
     * null.
     */
    fun updateToken(context: Context, token: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("token", token)
            .apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }
}
