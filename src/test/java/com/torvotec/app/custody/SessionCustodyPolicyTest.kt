/*
 * Tests SessionCustodyPolicy's three filters on the plain JVM: request paths, caller header names,
 * and hosts. Each test lists values that must all pass and values of which none may pass.
 */
package com.torvotec.app.custody

import org.junit.Assert.assertEquals
import org.junit.Test

class SessionCustodyPolicyTest {
  /**
   * Returns the values the check accepts, so an empty list means every value was refused.
   */
  private fun refused(check: (String) -> Boolean, values: List<String>) = values.filter(check)

  @Test
  fun pathsKeepToTheApiAndOffTheAuthRoutes() {
    val allowed = listOf("/v1/session", "/v1/movement-intents/abc/approval", "/v1/search?q=%2F%5C")
    assertEquals(allowed, allowed.filter(SessionCustodyPolicy::pathAllowed))
    // Covers relative and protocol-relative paths, dot segments and percent-encoded dots,
    // backslashes and control characters. It also covers auth routes in any case, with trailing
    // slashes, a query or a fragment.
    val forbidden = listOf(
      "v1/session", "//evil.example/v1", "/v1/a..b", "/v1/%2e%2e/auth/logout", "/v1\\auth", "/v1/\u0000x", "/v1/\u007f",
      "/v1/auth/google", "/V1/Auth/Logout/", "/v1/auth/account-switch///", "/v1/auth/google?next=/x", "/v1/auth/logout#f",
    )
    assertEquals(emptyList<String>(), refused(SessionCustodyPolicy::pathAllowed, forbidden))
  }

  @Test
  fun onlyListedHeadersPassInAnyCase() {
    // Names are matched regardless of case. Authorization, Host and Cookie are refused along with
    // unlisted names.
    assertEquals(listOf("Content-Type", "X-TOTP-Code", "Idempotency-Key", "x-myrt-ota-release"),
      listOf("Content-Type", "X-TOTP-Code", "Idempotency-Key", "x-myrt-ota-release", "Authorization", "Host", "Cookie", "x-evil")
        .filter(SessionCustodyPolicy::headerAllowed))
  }

  @Test
  fun hostsMustResolveToPublicAddressesOnly() {
    assertEquals(true, SessionCustodyPolicy.hostAllowed("api.custody.example"))
    // Loopback, unspecified, private, link-local, unique-local IPv6 and multicast addresses are
    // all refused. An empty host and a name that does not resolve are refused too.
    val local = listOf(
      "", "localhost", "api.localhost", "127.0.0.1", "[::1]", "0.0.0.0", "10.1.2.3", "172.16.0.1", "192.168.1.1",
      "169.254.169.254", "[fe80::1]", "[fd12::1]", "[fc00::1]", "224.0.0.1", "unresolvable.invalid",
    )
    assertEquals(emptyList<String>(), refused(SessionCustodyPolicy::hostAllowed, local))
  }
}
