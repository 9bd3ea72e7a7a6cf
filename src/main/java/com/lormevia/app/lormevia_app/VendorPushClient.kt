package com.lormevia.app.lormevia_app

import android.content.Context

/**
 * Reads the phone maker's push token cached in `lormevia_push_prefs`; null when none is cached.
 */
object VendorPushClient {
    private const val PREFS = "lormevia_push_prefs"

    data class TokenResult(val method: String, val token: String?, val errorMessage: String?)

    fun peekToken(context: Context): TokenResult? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val token = prefs.getString("vendor_push_token", null)?.takeIf { it.isNotBlank() }
        val errorMessage = prefs.getString("vendor_push_error", null)?.takeIf { it.isNotBlank() }
        if (token == null && errorMessage == null) return null
        return TokenResult(prefs.getString("vendor_push_method", null).orEmpty(), token, errorMessage)
    }
}
