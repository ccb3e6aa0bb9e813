/*
 * Exposes the OTA updater to JavaScript as promise-based methods. sync runs at most one
 * fetchAndStage at a time and resolves with the outcome's string. progress returns the last byte
 * counts as a JSON string. The other methods forward to BundleLoader or reload the JS app. The
 * shared state sits in the companion object behind one lock, so every module instance sees the
 * same sync flag and progress.
 */
package com.torvotec.app.ota

import android.os.Handler
import android.os.Looper
import com.facebook.fbreact.specs.NativeBundleUpdatesSpec
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import org.json.JSONObject

/**
 * TurboModule bridge for NativeBundleUpdates. The real OTA logic lives
 * in BundleUpdater/BundleLoader; this module is a thin bridge.
 */
@ReactModule(name = "NativeBundleUpdates")
class BundleUpdatesModule(
    private val reactContext: ReactApplicationContext,
) : NativeBundleUpdatesSpec(reactContext) {

    override fun sync(promise: Promise) {
        // A second sync while one is in flight resolves at once with "unavailable" rather than
        // waiting. A new sync resets progress to (0, -1).
        synchronized(progressLock) {
            if (syncing) {
                promise.resolve(BundleUpdater.Outcome.UNAVAILABLE.value)
                return
            }
            syncing = true
            lastProgress = BundleUpdater.Progress(0, -1)
        }
        // Called outside the lock. The completion clears syncing even when fetchAndStage finishes
        // synchronously, for example when updates are disabled.
        BundleUpdater.fetchAndStage(
            reactContext,
            onProgress = { p -> synchronized(progressLock) { lastProgress = p } },
            completion = { outcome ->
                synchronized(progressLock) { syncing = false }
                promise.resolve(outcome.value)
            }
        )
    }

    override fun progress(promise: Promise) {
        // Copies the reference under the lock so both fields come from the same Progress.
        val p = synchronized(progressLock) { lastProgress }
        // Resolves with a string such as {"bytesReceived":8192,"bytesExpected":1048576}, not with
        // a map.
        promise.resolve(
            JSONObject()
                .put("bytesReceived", p.bytesReceived)
                .put("bytesExpected", p.bytesExpected)
                .toString()
        )
    }

    override fun markBootHealthy(promise: Promise) {
        BundleLoader.markBootHealthy(reactContext)
        promise.resolve(null)
    }

    override fun activeReleaseId(promise: Promise) {
        // Converted to Double because JS numbers are doubles.
        promise.resolve(BundleLoader.activeReleaseId(reactContext).toDouble())
    }

    override fun reload(promise: Promise) {
        // Reload JS on the main thread via the ReactHost; without one,
        // recreate the current activity instead.
        Handler(Looper.getMainLooper()).post {
            try {
                val host = (reactContext.applicationContext as? ReactApplication)?.reactHost
                if (host != null) {
                    host.reload("OTA bundle staged")
                } else {
                    // Fallback: force an activity recreation.
                    reactContext.currentActivity?.recreate()
                }
                // Resolves with null whether the host reloaded, an activity was recreated, or
                // neither existed.
                promise.resolve(null)
            } catch (_: Exception) {
                // Best-effort reload; the promise resolves either way.
                promise.resolve(null)
            }
        }
    }

    // In-flight + progress state, read back by progress().
    companion object {
        private val progressLock = Any()
        /**
         * Starts at (0, -1) and holds the last value onProgress reported until the next sync
         * resets it.
         */
        private var lastProgress = BundleUpdater.Progress(0, -1)
        /**
         * True from the start of sync until its completion runs. It is only read or written under
         * progressLock.
         */
        private var syncing = false
    }
}
