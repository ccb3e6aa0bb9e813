package com.torvotec.app.custody

import android.content.Context
import org.json.JSONObject

/**
 * The signed-in session, kept in the app's private SharedPreferences. Each module holds its own
 * instance, so every call reads the stored value afresh.
 */
class SessionCustodyStore(context: Context) {
  /** A stored session: its bearer and its principal object as JSON text. */
  data class Session(val accessToken: String, val principalJson: String)

  private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  /** A JSON object with a non-empty string `accessToken` and an object `principal`, else null. */
  fun parse(json: String): Session? {
    return try {
      val obj = JSONObject(json)
      val token = obj.opt("accessToken") as? String
      val principal = obj.opt("principal") as? JSONObject
      if (token.isNullOrEmpty() || principal == null) null else Session(token, principal.toString())
    } catch (_: Exception) {
      null
    }
  }

  /** Persists a valid session; false when it is invalid or the write fails. */
  fun store(json: String): Boolean =
    parse(json) != null && prefs.edit().putString(KEY_SESSION, json).commit()

  fun load(): Session? = prefs.getString(KEY_SESSION, null)?.let { parse(it) }

  fun clear() {
    prefs.edit().remove(KEY_SESSION).commit()
  }

  /** The stored session without its `accessToken`, or null when none is stored. */
  fun snapshotJson(): String? {
    val raw = prefs.getString(KEY_SESSION, null)?.takeIf { parse(it) != null } ?: return null
    return JSONObject(raw).apply { remove("accessToken") }.toString()
  }

  companion object {
    private const val PREFS_NAME = "com.torvotec.app.session-custody.v1"
    private const val KEY_SESSION = "session"
  }
}
