package com.torvotec.app.custody

import com.facebook.fbreact.specs.NativeSessionCustodySpec
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import org.json.JSONObject

/**
 * Bridge module for session custody: stores sessions natively, performs the
 * authenticated exchanges and fetches through [SessionCustodyTransport], and
 * exposes the app-lock state.
 */
@ReactModule(name = "NativeSessionCustody")
class SessionCustodyModule(context: ReactApplicationContext) :
  NativeSessionCustodySpec(context) {
  private val store = SessionCustodyStore(context.applicationContext)
  private val appLockStore = AppLockStore(context.applicationContext)
  /**
   * Constructing the manager registers the lifecycle callbacks. Sharing appLockStore with the
   * transport means the lock a prompt clears is the same one the transport checks.
   */
  private val appLock = AppLockManager(context, appLockStore)
  private val transport = SessionCustodyTransport(store, appLockStore)

  override fun adopt(sessionJson: String, promise: Promise) {
    // Validate before storing and reject with a fixed message that does not
    // echo the payload.
    if (store.parse(sessionJson) == null) {
      promise.reject("INVALID_SESSION", "The session could not be stored securely.")
      return
    }
    // This resolves the store's boolean result. A failed write resolves false here instead of
    // rejecting.
    promise.resolve(store.store(sessionJson))
  }

  override fun principal(promise: Promise) {
    // Resolves null when no session is stored.
    promise.resolve(store.load()?.principalJson)
  }

  override fun sessionSnapshot(promise: Promise) {
    promise.resolve(store.snapshotJson())
  }

  override fun revoke(promise: Promise) {
    // Best-effort server revocation; local removal happens whether or not the
    // request lands.
    transport.send(
      method = "POST",
      path = "/v1/auth/logout",
      body = null,
      headers = emptyMap(),
      // The module's own exchange, not a caller's path: the route policy guards authorizedFetch.
      enforceRoutePolicy = false,
      allowCrossHost = false,
    ) {
      // The result is ignored, so local removal and resolution happen on success and failure
      // alike, and revoke never rejects.
      store.clear()
      promise.resolve(null)
    }
  }

  override fun exchangeGoogleIdentity(idToken: String, promise: Promise) {
    // The Google credential is serialized by JSONObject rather than by string
    // concatenation.
    val body = JSONObject().put("idToken", idToken).toString()
    // Sign-in sends no stored token. The path is also one the policy never injects a token into.
    exchange(path = "/v1/auth/google", body = body, authorize = false, expectedAccountId = null, promise = promise)
  }

  override fun switchAccount(accountId: String, promise: Promise) {
    val body = JSONObject().put("accountId", accountId).toString()
    // The returned session must name the requested account, or it is rejected before storing.
    exchange(path = "/v1/auth/account-switch", body = body, authorize = true, expectedAccountId = accountId, promise = promise)
  }

  override fun authorizedFetch(
    method: String,
    path: String,
    body: String?,
    headersJson: String?,
    promise: Promise,
  ) {
    transport.send(method, path, body, parseHeaders(headersJson)) { result ->
      result.fold(
        onSuccess = {
          // The returned body is passed through as-is; no session is taken
          // from it here.
          promise.resolve(
            JSONObject()
              .put("status", it.status)
              .put("body", it.body)
              .toString(),
          )
        },
        onFailure = { rejectTransport(it, promise) },
      )
    }
  }

  override fun clear(promise: Promise) {
    store.clear()
    promise.resolve(null)
  }

  override fun biometryType(promise: Promise) {
    promise.resolve(appLock.biometryType())
  }

  override fun appLockEnabled(promise: Promise) {
    promise.resolve(appLockStore.isEnabled())
  }

  override fun setAppLockEnabled(enabled: Boolean, promise: Promise) {
    appLock.setEnabled(enabled) { promise.resolve(it) }
  }

  override fun unlock(promise: Promise) {
    appLock.unlock { promise.resolve(it) }
  }

  override fun appLockLocked(promise: Promise) {
    promise.resolve(appLock.store.isLocked())
  }

  /**
   * Persist the authenticated session before the bridge promise resolves. A failed
   * store write becomes a deterministic failure.
   */
  private fun exchange(
    path: String,
    body: String,
    authorize: Boolean,
    expectedAccountId: String?,
    promise: Promise,
  ) {
    // The current session is captured before the request. A switch must return a new access token
    // for the same identityId, so it cannot move the user to another identity.
    val previous = if (authorize) store.load() else null
    transport.send(
      method = "POST",
      path = path,
      body = body,
      headers = emptyMap(),
      enforceRoutePolicy = false,
      allowCrossHost = false,
      authorize = authorize,
    ) { result ->
      result.fold(
        onSuccess = { outcome ->
          if (outcome.status !in 200..299) {
            // Authentication and authority errors are returned as data.
            promise.resolve(
              JSONObject()
                .put("status", outcome.status)
                .put("error", outcome.body)
                .toString(),
            )
            // Nothing is stored on a non-2xx status, and the existing session stays in place.
            return@fold
          }
          val parsed = store.parse(outcome.body)
          if (
            parsed == null ||
            (previous != null && (parsed.accessToken == previous.accessToken ||
              field(parsed.principalJson, "identityId") != field(previous.principalJson, "identityId")) ) ||
            (expectedAccountId != null &&
              field(parsed.principalJson, "accountId") != expectedAccountId)
          ) {
            // A fixed message is used so the response body is never echoed.
            promise.reject("INVALID_SESSION", "The wallet returned an unusable session.")
            return@fold
          }
          if (!store.store(outcome.body)) {
            promise.reject("INVALID_SESSION", "The session could not be stored securely.")
            return@fold
          }
          val snapshot = store.snapshotJson()
          if (snapshot == null) {
            promise.reject("INVALID_SESSION", "The session could not be stored securely.")
            return@fold
          }
          promise.resolve(
            JSONObject()
              .put("status", outcome.status)
              .put("snapshot", JSONObject(snapshot))
              .toString(),
          )
        },
        onFailure = {
          promise.reject("TRANSPORT_FAILED", it.message ?: "Request failed")
        },
      )
    }
  }

  private fun parseHeaders(raw: String?): Map<String, String> {
    if (raw == null) {
      return emptyMap()
    }
    return try {
      val json = JSONObject(raw)
      val headers = mutableMapOf<String, String>()
      val keys = json.keys()
      while (keys.hasNext()) {
        val key = keys.next()
        // Non-string values such as numbers, null or nested objects are dropped without error.
        json.opt(key).let { if (it is String) headers[key] = it }
      }
      headers
    } catch (_: Exception) {
      // Unparsable header JSON is dropped, never forwarded as an error.
      emptyMap()
    }
  }

  /** Project one string field from a principal JSON value. */
  private fun field(json: String, name: String): String? {
    return try {
      JSONObject(json).opt(name) as? String
    } catch (_: Exception) {
      // Malformed JSON or a missing or non-string field yields null.
      null
    }
  }

  /**
   * Map the transport's failure reason onto a stable bridge error code so the
   * TypeScript caller can branch. Other errors fall back to their message.
   */
  private fun rejectTransport(error: Throwable, promise: Promise) {
    // Errors that are not a FailureException give null and fall through to the generic branch.
    val failure = (error as? SessionCustodyTransport.FailureException)?.failure
    when (failure) {
      is SessionCustodyTransport.Failure.NoSession ->
        promise.reject("NO_SESSION", "Sign in again to continue.")
      is SessionCustodyTransport.Failure.PathRejected ->
        promise.reject("PATH_REJECTED", "This request is not permitted.")
      is SessionCustodyTransport.Failure.Locked ->
        promise.reject("APP_LOCKED", "Unlock the app to continue.")
      is SessionCustodyTransport.Failure.BadUrl ->
        promise.reject("BAD_URL", "This request is not permitted.")
      is SessionCustodyTransport.Failure.Transport ->
        promise.reject("TRANSPORT_FAILED", failure.message)
      null -> promise.reject("TRANSPORT_FAILED", error.message ?: "Request failed")
    }
  }
}
