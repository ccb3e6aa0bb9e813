package com.torvotec.app.custody

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

/**
 * Lock mode: whether it is on (persisted in private SharedPreferences) and whether the app is
 * locked now (held in memory, so a cold start with Lock mode on begins locked).
 */
class AppLockStore(context: Context) {
  private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  @Volatile private var locked = isEnabled()

  fun isEnabled(): Boolean = prefs.getBoolean(KEY_ENABLED, false)

  /** False when the write fails. */
  fun setEnabled(on: Boolean): Boolean = prefs.edit().putBoolean(KEY_ENABLED, on).commit()

  fun setLocked(value: Boolean) {
    locked = value
  }

  /** Never locked while Lock mode is off. */
  fun isLocked(): Boolean = isEnabled() && locked

  fun onEnterBackground() {
    if (isEnabled()) locked = true
  }

  /** Coming back keeps a lock taken in the background until unlock() clears it. */
  fun onWillEnterForeground() {}

  fun shouldBlockAuthorizedFetch(): Boolean = isLocked()

  companion object {
    private const val PREFS_NAME = "com.torvotec.app.app-lock.v1"
    private const val KEY_ENABLED = "enabled"

    /**
     * The process goes to the background when its started activities fall to 0 and comes back
     * when they rise from 0. Registration can follow an activity's start, so the count stays at 0
     * or above.
     */
    fun registerLifecycle(context: Context, onBackground: () -> Unit, onForeground: () -> Unit) {
      val app = context.applicationContext as? Application ?: return
      app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
        private var started = 0

        override fun onActivityStarted(activity: Activity) {
          if (started++ == 0) onForeground()
        }

        override fun onActivityStopped(activity: Activity) {
          if (started > 0) started--
          if (started == 0) onBackground()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
      })
    }
  }
}
