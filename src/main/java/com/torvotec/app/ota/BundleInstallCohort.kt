/*
 * Keeps one random UUID per install in private SharedPreferences and returns it in lowercase, so
 * bundle checks can send it as a header. A stored value that does not parse as a UUID, or is
 * empty, is replaced by a fresh one.
 */
package com.torvotec.app.ota

import android.content.Context
import java.util.Locale
import java.util.UUID

/**
 * Stable per-install id for OTA cohorts.
 * Persisted in SharedPreferences; sent as X-MYRT-Install-ID on bundle check.
 */
object BundleInstallCohort {
    const val HEADER_NAME = "X-MYRT-Install-ID"

    private const val PREFS_NAME = "com.myrt.wallet.ota.install-id.v1"
    private const val KEY_INSTALL_ID = "install-id"

    /**
     * Synchronized on the object so that two concurrent first calls cannot each create and store a
     * different id.
     */
    @Synchronized
    fun installId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY_INSTALL_ID, null)
        if (existing != null && existing.isNotEmpty()) {
            val normalized = normalize(existing)
            if (normalized != null) {
                // Rewrites the preference only when parsing changed the text, for example when an
                // uppercase stored id comes back lowercased.
                if (normalized != existing) {
                    prefs.edit().putString(KEY_INSTALL_ID, normalized).apply()
                }
                return normalized
            }
        }
        val created = UUID.randomUUID().toString().lowercase(Locale.ROOT)
        prefs.edit().putString(KEY_INSTALL_ID, created).apply()
        return created
    }

    private fun normalize(raw: String): String? {
        return try {
            UUID.fromString(raw).toString().lowercase(Locale.ROOT)
        } catch (_: Exception) {
            null
        }
    }
}
