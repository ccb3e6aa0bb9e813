/*
 * Builds MainActivity under Robolectric and wraps the application in a bridge ReactContext whose
 * queue threads are running and whose host is resumed. It then fetches modules through the
 * AppPackage found in MainApplication's host, so tests use the same registration as the app. Each
 * module call gets a Settled promise, and the main looper is pumped until that promise settles.
 * The companion holds state shared by every test in the JVM: a random TOTP secret, a temporary
 * releases folder, and a lazily built WalletStandIn given both.
 */
@file:OptIn(UnstableReactNativeAPI::class)

package com.torvotec.app

import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.runtime.ReactHostDelegate
import com.facebook.react.runtime.ReactHostImpl
import com.torvotec.app.standin.WalletStandIn
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.security.SecureRandom
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the app's modules as React Native does: MainActivity in front, and the package that
 * MainApplication's host registered handing out each module by name on a ReactContext.
 */
class Harness {
  val app = RuntimeEnvironment.getApplication()
  val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
  val context = BridgeReactContext(app).apply {
    // The queue threads must exist before modules post work to them. The handler rethrows any
    // exception from those threads so it is not swallowed.
    initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault()) { throw it })
    // Resuming the host gives modules a current activity. MovementConfirmationTest resumes it
    // again after onHostDestroy before it opens another dialog.
    onHostResume(activity.get())
  }

  /**
   * Fails in single() unless exactly one AppPackage is registered. The cast to T is unchecked, so
   * a wrong type surfaces only where the caller uses the result.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T> module(name: String): T =
    hostPackages(app as ReactApplication).filterIsInstance<AppPackage>().single().getModule(name, context) as T

  /** Calls [method] with a promise and idles the main looper until it settles. */
  fun call(method: (Promise) -> Unit): Settled = Settled().also { method(it); idleUntil { it.done } }

  /** A promise as JS would hold it: the value it resolved, or the code and message it rejected with. */
  class Settled : Promise {
    @Volatile var done = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    /**
     * Meant for calls that resolved with a JSON string. After a rejection, value is null and this
     * getter throws.
     */
    val json: JSONObject get() = JSONObject(value as String)

    /**
     * Every overload funnels into settle and keeps only a code and a message. When both a message
     * and a throwable are given, the message wins, and overloads without a code leave code null.
     */
    override fun resolve(value: Any?) = settle(value, null, null)
    override fun reject(code: String, message: String?) = settle(null, code, message)
    override fun reject(code: String, throwable: Throwable?) = settle(null, code, throwable?.message)
    override fun reject(code: String, message: String?, throwable: Throwable?) = settle(null, code, message)
    override fun reject(throwable: Throwable) = settle(null, null, throwable.message)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = settle(null, null, throwable.message)
    override fun reject(code: String, userInfo: WritableMap) = settle(null, code, null)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = settle(null, code, throwable?.message)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = settle(null, code, message)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = settle(null, code, message)
    @Deprecated("as in Promise") override fun reject(message: String) = settle(null, null, message)

    private fun settle(value: Any?, code: String?, message: String?) {
      // A second resolve or reject fails the test, which holds each module method to a single
      // settle.
      check(!done) { "settled twice" }
      this.value = value
      this.code = code
      this.message = message
      // done is volatile and written last, so a looper-side check that sees it true also sees the
      // fields written before it.
      done = true
    }
  }

  companion object {
    /**
     * Random for each test run. Tests derive the expected code from it with WalletStandIn.totp at
     * the current time.
     */
    val totpSecret = ByteArray(20).also { SecureRandom().nextBytes(it) }
    val releases: File = Files.createTempDirectory("releases").toFile()
    /**
     * Built on first access from the shared secret and folder, then passed to WalletStandIn.route.
     * Test setUp methods touch it before they create a Harness.
     */
    val standIn by lazy { WalletStandIn(totpSecret, releases).also { WalletStandIn.route(it) } }

    /** The packages MainApplication's host registered, as React Native reads them. */
    fun hostPackages(app: ReactApplication) = ReactHostImpl::class.java.getDeclaredField("reactHostDelegate")
      .apply { isAccessible = true }.get(app.reactHost).let { (it as ReactHostDelegate).reactPackages }

    /**
     * Polls for up to 15 seconds. Each round advances the paused main looper by 50 ms of looper
     * time, then sleeps 5 ms of real time so background threads can post their results. Past the
     * deadline it fails with "timed out".
     */
    fun idleUntil(condition: () -> Boolean) {
      val end = System.currentTimeMillis() + 15_000
      while (!condition()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
      }
    }
  }
}
