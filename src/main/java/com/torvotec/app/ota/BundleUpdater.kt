/*
 * Checks an OTA endpoint for a newer JS bundle, downloads it and hands it to BundleLoader to
 * install. fetchAndStage builds the check URL, polls the manifest, handles a revoke, validates the
 * offered release, calls download, then passes the update JSON and bytes to BundleLoader.install.
 * Each path ends in a completion call with an Outcome. When updates are disabled or no check URL
 * can be built, completion runs on the calling thread before any thread starts. Otherwise both
 * callbacks run on a new background thread, with onProgress called during the download.
 */
package com.torvotec.app.ota

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONObject

/**
 * Silent, no-prompt bundle-update check + staging.
 *
 * Flow (background thread):
 *   1. GET checkURL → {update: {...}} or {update:null}.
 *   2. If update.releaseId > active release → download bundleUrl
 *      (≤ MAX_BUNDLE_BYTES), install via BundleLoader.
 *   3. Report progress + outcome through the given callbacks.
 */
object BundleUpdater {
    private const val TAG = "BundleUpdater"
    private const val MANIFEST_TIMEOUT_MS = 10_000
    private const val BUNDLE_TIMEOUT_MS = 60_000
    /**
     * 32 * 1024 * 1024 = 33,554,432 bytes. It caps both the size the manifest declares and the
     * bytes actually read.
     */
    private const val MAX_BUNDLE_BYTES = 32 * 1024 * 1024 // 32MB

    /**
     * bytesExpected is -1 when no size is known yet.
     */
    data class Progress(val bytesReceived: Long, val bytesExpected: Long)

    enum class Outcome(val value: String) {
        UP_TO_DATE("upToDate"),
        STAGED("staged"),
        REVOKED("revoked"),
        UNAVAILABLE("unavailable");

        companion object {
            /**
             * Any unknown wire string, such as "foo", maps to UNAVAILABLE instead of throwing.
             */
            fun from(v: String) = values().firstOrNull { it.value == v } ?: UNAVAILABLE
        }
    }

    /** Fetch + stage. The network work and its callbacks run on a background thread. */
    fun fetchAndStage(
        context: Context,
        onProgress: (Progress) -> Unit,
        completion: (Outcome) -> Unit,
    ) {
        if (!BundleLoader.isEnabled()) {
            completion(Outcome.UP_TO_DATE); return
        }
        val url = checkURL(context) ?: run { completion(Outcome.UNAVAILABLE); return }
        Thread {
            try {
                // --- 1. manifest poll ---
                val body = (URL(url).openConnection() as HttpURLConnection).run {
                    requestMethod = "GET"
                    connectTimeout = MANIFEST_TIMEOUT_MS
                    readTimeout = MANIFEST_TIMEOUT_MS
                    useCaches = false
                    setRequestProperty(BundleInstallCohort.HEADER_NAME, BundleInstallCohort.installId(context))
                    // return@Thread leaves the whole thread lambda, not just run, so nothing after
                    // this executes for a non-200 status.
                    if (responseCode != 200) { disconnect(); completion(Outcome.UNAVAILABLE); return@Thread }
                    inputStream.use { it.readBytes() }
                }
                // A malformed body makes JSONObject throw. The catch below then reports
                // UNAVAILABLE.
                val json = JSONObject(String(body, StandardCharsets.UTF_8))

                // Revocation is checked before the update object (a revoke carries no update).
                if (json.optBoolean("revoked", false)) {
                    BundleLoader.revokeActive(context)
                    completion(Outcome.REVOKED); return@Thread
                }

                // no update available
                val update = json.optJSONObject("update") ?: run {
                    completion(Outcome.UP_TO_DATE); return@Thread
                }
                // getInt and getString throw when a key is missing or has the wrong type, which
                // also ends in UNAVAILABLE.
                val releaseId = update.getInt("releaseId")
                val bundleUrl = update.getString("bundleUrl")
                val bundleSize = update.getInt("bundleSize")
                // never downgrade
                val active = BundleLoader.activeReleaseId(context)
                if (releaseId <= active || bundleSize <= 0 || bundleSize > MAX_BUNDLE_BYTES ||
                    !bundleUrl.startsWith("https://")) {
                    completion(Outcome.UNAVAILABLE); return@Thread
                }

                // --- 2. download ---
                val bytes = download(bundleUrl, bundleSize, onProgress) ?: run {
                    completion(Outcome.UNAVAILABLE); return@Thread
                }

                // --- 3. install ---
                val manifestData = update.toString().toByteArray(StandardCharsets.UTF_8)
                val ok = BundleLoader.install(context, manifestData, bytes)
                completion(if (ok) Outcome.STAGED else Outcome.UNAVAILABLE)
            } catch (e: Exception) {
                Log.e(TAG, "fetchAndStage failed", e)
                completion(Outcome.UNAVAILABLE)
            }
        }.start()
    }

    private fun updateBaseURL(): String? {
        // Primary OTA host.
        val primary = "https://ota-primary.example/".trim()
        primary.takeIf { it.isNotEmpty() && it.startsWith("https://") }?.let { return it }
        // Fallback OTA host.
        val fallback = "https://ota-fallback.example".trim()
        return fallback.takeIf { it.isNotEmpty() && it.startsWith("https://") }
    }

    private fun checkURL(context: Context): String? {
        val base = updateBaseURL() ?: return null
        // If package info cannot be read, the URL is null and fetchAndStage reports UNAVAILABLE.
        val pkg = try { context.packageManager.getPackageInfo(context.packageName, 0) } catch (_: Exception) { return null }
        val appVersion = pkg.versionName ?: ""
        // API 28 and later expose the long version code. Older releases only have the int
        // versionCode.
        val appBuild = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pkg.longVersionCode.toString()
        } else {
            @Suppress("DEPRECATION") pkg.versionCode.toString()
        }
        // The release reported to the server comes from rollbackFloorForReporting, while the
        // downgrade check uses activeReleaseId.
        val currentReleaseId = BundleLoader.rollbackFloorForReporting(context).toString()
        val root = if (base.endsWith("/")) base else "$base/"
        return "${root}v1/client-bundle?platform=android&appVersion=$appVersion&appBuild=$appBuild&currentReleaseId=$currentReleaseId"
    }

    // --- bundle download: manual loop + per-chunk progress + size cap ---
    private fun download(
        urlStr: String,
        expectedSize: Int,
        onProgress: (Progress) -> Unit,
    ): ByteArray? {
        return try {
            val conn = (URL(urlStr).openConnection() as HttpURLConnection).run {
                requestMethod = "GET"
                connectTimeout = BUNDLE_TIMEOUT_MS
                readTimeout = BUNDLE_TIMEOUT_MS
                useCaches = false
                // This return exits download itself, not just the run block.
                if (responseCode != 200) { disconnect(); return null }
                this
            }
            val contentLength = conn.contentLengthLong
            // Prefers the manifest size. Otherwise it uses Content-Length, which is -1 when the
            // server does not send one.
            val expected = if (expectedSize > 0) expectedSize.toLong() else contentLength
            if (expected > MAX_BUNDLE_BYTES) return null
            val out = ByteArrayOutputStream()
            val chunk = ByteArray(8192)
            var received = 0L
            conn.inputStream.use { input ->
                while (true) {
                    val n = input.read(chunk)
                    if (n == -1) break
                    out.write(chunk, 0, n)
                    received += n
                    // The cap is checked after each write, so at most one extra 8192-byte chunk is
                    // buffered before the download is abandoned.
                    if (received > MAX_BUNDLE_BYTES) return null
                    // Reports once per chunk read, so a 1 MB bundle yields at least 128 progress
                    // calls.
                    onProgress(Progress(received, expected))
                }
            }
            val data = out.toByteArray()
            // When a size was declared, any shorter or longer body is discarded. For example, 999
            // bytes against a declared 1000 gives null.
            if (expectedSize > 0 && data.size != expectedSize) null else data
        } catch (e: Exception) {
            Log.e(TAG, "download failed", e)
            null
        }
    }
}
