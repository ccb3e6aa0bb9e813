/*
 * Exercises SessionCustodyModule through the harness against the shared WalletStandIn. It covers
 * adopting and snapshotting a session, Google sign-in, account switching, and authorizedFetch with
 * its header and path checks. It also covers revoke, clear, and app lock, with biometric prompts
 * driven by Robolectric shadows. Server results arrive as JSON strings carrying a status, while
 * local refusals reject with upper-case codes.
 */
package com.torvotec.app.custody

import android.hardware.biometrics.BiometricManager as FrameworkBiometricManager
import android.hardware.biometrics.BiometricPrompt
import com.torvotec.app.Harness
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class SessionCustodyTest {
  private lateinit var harness: Harness
  private lateinit var custody: SessionCustodyModule
  private val standIn get() = Harness.standIn

  @Before
  fun setUp() {
    // Touched so the shared instance is built before the harness creates modules.
    standIn
    harness = Harness()
    custody = harness.module("NativeSessionCustody")
  }

  /**
   * Resolves with a JSON result even when the server refuses, so callers read status from it
   * rather than expecting a rejection.
   */
  private fun signIn(idToken: String = UUID.randomUUID().toString()) =
    harness.call { custody.exchangeGoogleIdentity(idToken, it) }.json

  private fun fetch(method: String, path: String, headers: String? = null) =
    harness.call { custody.authorizedFetch(method, path, null, headers, it) }

  /**
   * Null while no session is stored, as the first assertion of the adopt test shows.
   */
  private fun principal() = harness.call { custody.principal(it) }.value as String?

  @Test
  fun adoptStoresAValidSessionAndRefusesInvalidJson() {
    assertNull(principal())
    val principal = JSONObject().put("identityId", "i1").put("accountId", "a1")
    val adopted = harness.call { custody.adopt(JSONObject().put("accessToken", "t1").put("principal", principal).toString(), it) }
    assertEquals(true, adopted.value)
    assertEquals("a1", JSONObject(principal()!!).getString("accountId"))
    val snapshot = JSONObject(harness.call { custody.sessionSnapshot(it) }.value as String)
    // The snapshot carries the principal but not the access token.
    assertFalse(snapshot.has("accessToken"))
    assertEquals("i1", snapshot.getJSONObject("principal").getString("identityId"))

    // Not JSON, an empty token with a principal, and a token without a principal are each refused
    // as INVALID_SESSION, and the earlier session stays stored.
    for (invalid in listOf("not json", """{"accessToken":"","principal":{}}""", """{"accessToken":"t"}""")) {
      assertEquals("INVALID_SESSION", harness.call { custody.adopt(invalid, it) }.code)
    }
    assertEquals("a1", JSONObject(principal()!!).getString("accountId"))
  }

  @Test
  fun googleSignInStoresTheSessionAndAnEmptyTokenStoresNothing() {
    // An empty id token still resolves, with status 400 and an error field, and stores no session.
    val refused = signIn("")
    assertEquals(400, refused.getInt("status"))
    assertTrue(refused.has("error"))
    assertNull(principal())

    val idToken = UUID.randomUUID().toString()
    val result = signIn(idToken)
    assertEquals(200, result.getInt("status"))
    val snapshot = result.getJSONObject("snapshot")
    assertFalse(snapshot.has("accessToken"))
    // The new principal's account is the first account WalletStandIn lists for this id token.
    assertEquals(standIn.accountsOf(idToken)[0], snapshot.getJSONObject("principal").getString("accountId"))
    assertEquals(JSONObject(principal()!!).toString(), snapshot.getJSONObject("principal").toString())
    // Signing in again while signed in sends no stored bearer.
    assertEquals(200, signIn(idToken).getInt("status"))
    assertFalse(standIn.lastHeaders.containsKey("Authorization"))
  }

  @Test
  fun switchAccountMovesWithinTheIdentityOnly() {
    val idToken = UUID.randomUUID().toString()
    val identity = signIn(idToken).getJSONObject("snapshot").getJSONObject("principal").getString("identityId")
    // The second account of the same identity, which is a valid switch target.
    val other = standIn.accountsOf(idToken)[1]

    val switched = harness.call { custody.switchAccount(other, it) }.json
    assertEquals(200, switched.getInt("status"))
    val now = switched.getJSONObject("snapshot").getJSONObject("principal")
    assertEquals(other, now.getString("accountId"))
    assertEquals(identity, now.getString("identityId"))

    val foreignToken = UUID.randomUUID().toString()
    // Signing in with another token and then back with the first leaves a session whose identity
    // does not own foreign.
    signIn(foreignToken)
    val foreign = standIn.accountsOf(foreignToken)[1]
    signIn(idToken)
    val refused = harness.call { custody.switchAccount(foreign, it) }.json
    // The foreign account answers 403 and leaves the stored session usable: the identity is
    // unchanged and /v1/session still returns 200.
    assertEquals(403, refused.getInt("status"))
    assertEquals(identity, JSONObject(principal()!!).getString("identityId"))
    assertEquals(200, JSONObject(fetch("GET", "/v1/session").value as String).getInt("status"))
  }

  @Test
  fun authorizedFetchAddsTheBearerAndEnforcesThePolicy() {
    assertEquals("NO_SESSION", fetch("GET", "/v1/session").code)
    val principal = signIn().getJSONObject("snapshot").getJSONObject("principal")

    // x-correlation-id reaches the server while x-evil does not. The 200 carrying the signed-in
    // principal shows the request was answered for the stored session despite the forged
    // Authorization.
    val ok = fetch("GET", "/v1/session", """{"x-correlation-id":"c-1","x-evil":"1","Authorization":"Bearer forged"}""").json
    assertEquals(200, ok.getInt("status"))
    assertEquals(principal.toString(), JSONObject(ok.getString("body")).toString())
    assertEquals("c-1", standIn.lastHeaders.getFirst("x-correlation-id"))
    assertFalse(standIn.lastHeaders.containsKey("x-evil"))

    // Auth routes in any case, a protocol-relative path and an encoded dot segment are all
    // rejected with PATH_REJECTED.
    for (path in listOf("/v1/auth/logout", "/V1/Auth/Google/", "//other.example/v1/session", "/v1/%2e%2e/auth")) {
      assertEquals(path, "PATH_REJECTED", fetch("POST", path).code)
    }
    // A token the server does not know answers 401, which clears the stored session.
    val stale = JSONObject().put("accessToken", "stale").put("principal", principal).toString()
    harness.call { custody.adopt(stale, it) }
    assertEquals(401, fetch("GET", "/v1/session").json.getInt("status"))
    assertNull(principal())
  }

  @Test
  fun revokeLogsOutOnTheServerAndClearRemovesLocally() {
    signIn()
    // Reads the bearer straight from SessionCustodyStore so it can be adopted again after revoke.
    val session = SessionCustodyStore(harness.app).load()!!
    val stored = JSONObject().put("accessToken", session.accessToken).put("principal", JSONObject(session.principalJson))
    harness.call { custody.revoke(it) }
    assertNull(principal())
    harness.call { custody.adopt(stored.toString(), it) }
    // The re-adopted token now gets 401, which shows revoke ended the session on the server and
    // not only locally.
    assertEquals(401, fetch("GET", "/v1/session").json.getInt("status"))

    signIn()
    harness.call { custody.clear(it) }
    assertNull(principal())
  }

  @Test
  fun appLockGoesThroughThePromptAndLocksInTheBackground() {
    // Under the shadow's default state the type is "biometric". The last test turns authentication
    // off to get null instead.
    assertEquals("biometric", harness.call { custody.biometryType(it) }.value)
    signIn()
    // Turning lock on goes through a successful prompt, and the app starts out unlocked.
    val enabling = promptThen({ custody.setAppLockEnabled(true, it) }) { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
    assertEquals(true, enabling.value)
    assertEquals(true, harness.call { custody.appLockEnabled(it) }.value)
    assertEquals(false, harness.call { custody.appLockLocked(it) }.value)

    // After the activity stops, the module reports the app as locked.
    harness.activity.pause().stop()
    assertEquals(true, harness.call { custody.appLockLocked(it) }.value)
    // Coming back to the foreground does not unlock. authorizedFetch rejects with APP_LOCKED until
    // unlock succeeds.
    harness.activity.start().resume()
    assertEquals("APP_LOCKED", fetch("GET", "/v1/session").code)

    // A cancelled unlock prompt resolves false rather than rejecting, and a successful one then
    // lets requests through again.
    val cancelled = promptThen({ custody.unlock(it) }) { userCancels() }
    assertEquals(false, cancelled.value)
    val unlocked = promptThen({ custody.unlock(it) }) { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
    assertEquals(true, unlocked.value)
    assertEquals(200, fetch("GET", "/v1/session").json.getInt("status"))

    // When turning lock off, a cancelled prompt resolves true, the value this test names kept.
    val kept = promptThen({ custody.setAppLockEnabled(false, it) }) { userCancels() }
    assertEquals(true, kept.value)
  }

  @Test
  fun withoutStrongBiometryThereIsNoBiometryType() {
    val manager = harness.app.getSystemService(FrameworkBiometricManager::class.java)
    // Marks the framework BiometricManager as unable to authenticate, so biometryType resolves
    // null.
    Shadow.extract<ShadowBiometricManager>(manager).setCanAuthenticate(false)
    assertNull(harness.call { custody.biometryType(it) }.value)
  }

  private fun userCancels() =
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled")

  /** Starts [method], waits for its prompt, then [answer]s it and waits for the promise. */
  private fun promptThen(method: (com.facebook.react.bridge.Promise) -> Unit, answer: () -> Unit): Harness.Settled {
    val settled = Harness.Settled()
    // Clears any earlier prompt so the wait below sees only the prompt this call opens.
    ShadowBiometricPrompt.reset()
    method(settled)
    Harness.idleUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
    // The promise must still be open while the prompt shows; otherwise the method settled without
    // asking.
    assertFalse(settled.done)
    answer()
    Harness.idleUntil { settled.done }
    return settled
  }
}
