package com.torvotec.app.custody

import java.net.Inet6Address
import java.net.InetAddress
import java.util.Locale

/**
 * The session-injection guards, pure and dependency-free: which paths, headers and
 * hosts an authorized request may use.
 */
object SessionCustodyPolicy {
  /** Paths that never receive the stored token. */
  private val forbiddenPaths = setOf(
    "/v1/auth/google",
    "/v1/auth/account-switch",
    "/v1/auth/logout"
  )

  /**
   * Request headers a caller may set, including the `x-myrt-*` build/platform
   * metadata. `authorization` and `host` are absent.
   */
  private val allowedHeaders = setOf(
    "content-type",
    "accept",
    "x-totp-code",
    "x-correlation-id",
    "idempotency-key",
    "x-myrt-platform",
    "x-myrt-app-version",
    "x-myrt-app-build",
    "x-myrt-ota-release"
  )

  /**
   * @param path a path-absolute URL path such as `/v1/session`.
   *
   * Traversal, control characters, backslashes and percent sequences are refused
   * before any comparison: an encoded `%2F` or `%2e` can renormalize into a different
   * route downstream than the one checked here.
   */
  fun pathAllowed(path: String): Boolean {
    // A leading "//" is a scheme-relative reference naming another host. ".." is refused anywhere,
    // even inside a segment.
    if (!path.startsWith("/") || path.startsWith("//") || path.contains("..")) return false
    // Only the part before '?' or '#' is compared, so a query may still contain '%'.
    val beforeQuery = path.indexOfFirst { it == '?' || it == '#' }
      .let { if (it < 0) path else path.substring(0, it) }
    // Percent sequences and backslashes can renormalize into a different route in some
    // server layers while this denylist compares the literal path.
    if (beforeQuery.contains('%') || beforeQuery.contains('\\')) return false
    // A control character can make two apparently identical segments compare
    // differently from the bytes ultimately parsed for network dispatch.
    if (beforeQuery.any { it.code < 0x20 || it.code == 0x7f }) return false
    // "/V1/Auth/Logout/" normalizes to "/v1/auth/logout". Locale.US keeps case mapping independent
    // of the device locale.
    val normalized = beforeQuery.lowercase(Locale.US).trimEnd('/')
    return normalized !in forbiddenPaths
  }

  /**
   * Header names are case-insensitive in HTTP, so the match is too.
   */
  fun headerAllowed(name: String): Boolean =
    name.lowercase(Locale.US) in allowedHeaders

  /**
   * Refuse loopback, link-local, RFC1918, ULA and multicast so an authorized request
   * can never be aimed back at the device's own services.
   */
  fun hostAllowed(host: String): Boolean {
    // Brackets are stripped so an IPv6 literal like "[::1]" is checked as "::1".
    val bare = host.trim().removePrefix("[").removeSuffix("]").lowercase(Locale.US)
    if (bare.isEmpty() || bare == "localhost" || bare.endsWith(".localhost")) return false
    return try {
      // Every resolved address must pass, so one private address among several refuses the host.
      // The last clause matches fc00::/7: a first byte of 0xFD gives 0xFD and 0xFE = 0xFC.
      InetAddress.getAllByName(bare).all { address ->
        !(address.isLoopbackAddress || address.isAnyLocalAddress || address.isSiteLocalAddress ||
          address.isLinkLocalAddress || address.isMulticastAddress ||
          (address is Inet6Address && (address.address.firstOrNull()?.toInt() ?: 0) and 0xFE == 0xFC))
      }
    } catch (_: Exception) { false } // unresolvable => unknown => refuse: fail closed
  }
}
