package com.torvotec.app.custody

import android.os.Handler
import android.os.Looper
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.ReactApplicationContext
import com.torvotec.app.R

/**
 * Biometric lifecycle for app-wide Lock mode.
 *
 * Enabling, disabling and unlocking Lock mode all go through a
 * `BIOMETRIC_STRONG` system prompt. Background and foreground transitions are
 * forwarded to the [AppLockStore].
 */
class AppLockManager(
  private val reactContext: ReactApplicationContext,
  val store: AppLockStore,
) {
  /**
   * The prompt is built and shown on the main thread. Bridge calls can arrive on other threads, so
   * authenticate posts its work to this handler.
   */
  private val main = Handler(Looper.getMainLooper())

  init {
    // Forward process lifecycle transitions to the lock store.
    AppLockStore.registerLifecycle(
      reactContext,
      onBackground = { store.onEnterBackground() },
      onForeground = { store.onWillEnterForeground() },
    )
  }

  /** "biometric" when strong biometry is available, otherwise null. */
  fun biometryType(): String? {
    // This is the same authenticator class the prompt allows, so "biometric" is reported only when
    // that prompt can actually run.
    val authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG
    return if (BiometricManager.from(reactContext).canAuthenticate(authenticators) ==
      BiometricManager.BIOMETRIC_SUCCESS
    ) {
      "biometric"
    } else {
      null
    }
  }

  /** Turning Lock mode on/off requires authentication. Resolves the resulting state. */
  fun setEnabled(enabled: Boolean, onResult: (Boolean) -> Unit) {
    // Turning the lock off also needs a successful prompt, so Lock mode cannot be dropped without
    // strong biometry.
    authenticate(
      onSuccess = {
        if (store.setEnabled(enabled)) {
          // The user has just authenticated, so a newly applied setting starts unlocked.
          store.setLocked(false)
          onResult(enabled)
        } else {
          // If the store refuses the change, the caller gets the persisted state rather than the
          // requested one.
          onResult(store.isEnabled())
        }
      },
      onFailure = { onResult(store.isEnabled()) },
    )
  }

  /** Resolves true only after a successful authentication clears the lock. */
  fun unlock(onResult: (Boolean) -> Unit) {
    authenticate(
      onSuccess = {
        store.setLocked(false)
        onResult(true)
      },
      onFailure = { onResult(false) },
    )
  }

  private fun authenticate(onSuccess: () -> Unit, onFailure: () -> Unit) {
    // With no FragmentActivity in front, no prompt can be shown, so the request fails at once
    // instead of waiting.
    val activity = reactContext.currentActivity as? FragmentActivity
    if (activity == null) {
      onFailure()
      return
    }
    main.post {
      val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(reactContext),
        object : BiometricPrompt.AuthenticationCallback() {
          override fun onAuthenticationSucceeded(
            result: BiometricPrompt.AuthenticationResult,
          ) {
            onSuccess()
          }

          // Cancel, the negative button and lockout all arrive here and count as failure.
          override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            onFailure()
          }

          // A single failed attempt keeps the prompt open; only errors end it.
          override fun onAuthenticationFailed() {}
        },
      )
      // The builder requires negative button text when device credentials are not among the
      // allowed authenticators.
      val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle(reactContext.getString(R.string.applock_prompt_title))
        .setSubtitle(reactContext.getString(R.string.applock_prompt_subtitle))
        .setNegativeButtonText(reactContext.getString(R.string.applock_prompt_cancel))
        .setAllowedAuthenticators(
          BiometricManager.Authenticators.BIOMETRIC_STRONG,
        )
        .build()
      prompt.authenticate(info)
    }
  }
}
