package com.torvotec.app.custody

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Performs **session-authenticated** API calls with `Authorization: Bearer` added by the
 * **native** layer from the session held in [SessionCustodyStore].
 *
 * Callers only supply `method` / `path` / an optional JSON body / optional headers, which
 * are filtered through [SessionCustodyPolicy] before being forwarded.
 *
 * Every call:
 * - is joined onto a fixed `https://` origin whose host must pass
 *   [SessionCustodyPolicy.hostAllowed]; the resolved URL must keep that scheme, host and
 *   port and carry no user info;
 * - does not follow redirects;
 * - when route policy is enforced, checks the path allow-list and the app lock first;
 * - when authorizing, requires a stored session before anything is sent (else `NoSession`).
 *
 * Bearer, request body and raw response are not logged here.
 */
class SessionCustodyTransport(
    private val store: SessionCustodyStore,
    private val appLock: AppLockStore? = null
) {

    /** A completed request: HTTP [status] and the raw response [body]. */
    data class Outcome(val status: Int, val body: String)

    sealed class Failure {
        /** `path` was rejected by [SessionCustodyPolicy] before any network. */
        data object PathRejected : Failure()
        /** No stored live session to authorize with. */
        data object NoSession : Failure()
        /** The `https://` request URL could not be built. */
        data object BadUrl : Failure()
        /** Transport / HTTP failure carrying the exception message. */
        data class Transport(val message: String) : Failure()
        /** App lock is engaged — fetch blocked before Bearer attach. */
        data object Locked : Failure()
    }

    /**
     * Wraps a Failure so it can travel through Result.failure.
     */
    class FailureException(val failure: Failure) : Exception()

    /**
     * Allow-listed forward of an API call; the Bearer (if any) is attached natively.
     * Completion runs on a background thread.
     */
    fun send(
        method: String,
        path: String,
        body: String?,
        headers: Map<String, String>,
        enforceRoutePolicy: Boolean = true,
        authorize: Boolean = true,
        clearSessionOnUnauthorized: Boolean = true,
        allowCrossHost: Boolean = false,
        replaySafe: Boolean = true,
        completion: (Result<Outcome>) -> Unit
    ) {
        executor.execute {
            // No check may contact the network; the path is rejected before the lock, session or
            // URL is consulted.
            if (enforceRoutePolicy && !pathAllowed(path)) {
                completion(Result.failure(FailureException(Failure.PathRejected)))
                return@execute
            }
            if (enforceRoutePolicy && appLock?.shouldBlockAuthorizedFetch() == true) {
                completion(Result.failure(FailureException(Failure.Locked)))
                return@execute
            }
            // Only an authorizing call loads the session, so no other call carries the bearer.
            val session = if (authorize) store.load() else null
            if (authorize && session == null) {
                completion(Result.failure(FailureException(Failure.NoSession)))
                return@execute
            }
            val url = requestUrl(path, allowCrossHost)
            if (url == null) {
                completion(Result.failure(FailureException(Failure.BadUrl)))
                return@execute
            }
            try {
                val conn = url.openConnection() as? HttpURLConnection
                    ?: throw IllegalStateException("Unsupported transport")
                // Locale.US keeps the uppercasing locale-independent; an unknown method makes
                // HttpURLConnection throw, which is reported as Transport.
                conn.requestMethod = method.uppercase(Locale.US)
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                conn.instanceFollowRedirects = false
                // Only headers allowed by the policy are forwarded.
                for ((name, value) in headers) {
                    if (headerAllowed(name)) conn.setRequestProperty(name, value)
                }
                conn.setRequestProperty("Accept", "application/json")
                // Authorization comes from the stored session and is set after caller headers.
                session?.let { conn.setRequestProperty("Authorization", "Bearer ${it.accessToken}") }
                // An empty body is sent like a missing one, with no Content-Type.
                if (!body.isNullOrEmpty()) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    val bytes = body.toByteArray(Charsets.UTF_8)
                    // A body in fixed-length streaming mode is never buffered, so it is never re-sent.
                    if (!replaySafe) conn.setFixedLengthStreamingMode(bytes.size)
                    conn.outputStream.use { it.write(bytes) }
                }
                val status = conn.responseCode
                // HttpURLConnection throws from inputStream for error statuses, so 400 and above
                // read errorStream, which may be null and then yields an empty body.
                val stream = if (status >= 400) conn.errorStream else conn.inputStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                // A 401 on a call made without authorize leaves the stored session untouched.
                if (status == 401 && authorize && clearSessionOnUnauthorized) {
                    // A 401 on an authorized call clears the local session.
                    store.clear()
                }
                completion(Result.success(Outcome(status, text)))
            } catch (e: Exception) {
                completion(Result.failure(FailureException(Failure.Transport(e.message ?: "Request failed"))))
            }
        }
    }

    /** Delegates to [SessionCustodyPolicy.pathAllowed]. */
    fun pathAllowed(path: String): Boolean = SessionCustodyPolicy.pathAllowed(path)

    /** Delegates to [SessionCustodyPolicy.headerAllowed]. */
    fun headerAllowed(name: String): Boolean = SessionCustodyPolicy.headerAllowed(name)

    /**
     * Resolves `path` against the fixed API origin; null if invalid, non-https, or off-host unless
     * [allowCrossHost] lets it reach another host that passes [SessionCustodyPolicy.hostAllowed].
     */
    private fun requestUrl(path: String, allowCrossHost: Boolean): URL? {
        return try {
            val base = URI("https://api.custody.example".trim())
            val host = base.host?.lowercase(Locale.US) ?: return null
            if (base.scheme?.lowercase(Locale.US) != "https") return null
            if (base.userInfo != null || base.rawQuery != null || base.rawFragment != null) return null
            if (!base.rawPath.isNullOrEmpty() && base.rawPath != "/") return null
            if (!SessionCustodyPolicy.hostAllowed(host)) return null
            val resolved = base.resolve(path)
            if (resolved.scheme?.lowercase(Locale.US) != "https") return null
            // Resolving an absolute or network-path reference such as "//other.host/x" yields
            // another host, so the resolved host must still equal the checked base host.
            val resolvedHost = resolved.host?.lowercase(Locale.US)
            if (resolvedHost != host &&
                !(allowCrossHost && SessionCustodyPolicy.hostAllowed(resolvedHost ?: ""))) return null
            // The base has no explicit port, so its port is -1; a path spelling ":443" resolves to
            // port 443 and is rejected even though it names the same endpoint.
            if (resolved.port != base.port) return null
            if (resolved.userInfo != null) return null
            resolved.toURL()
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        private const val TIMEOUT_MS = 20_000
        /**
         * Each call runs on a pool thread, and completion is invoked on that same thread.
         */
        private val executor: Executor = Executors.newCachedThreadPool()
    }
}
