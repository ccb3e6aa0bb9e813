package com.torvotec.app.ota

import com.torvotec.app.Harness
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BundleUpdatesTest {
  private lateinit var harness: Harness
  private lateinit var updates: BundleUpdatesModule
  private val releases = Harness.releases

  @Before
  fun setUp() {
    Harness.standIn
    // releases is shared through Harness, so it is emptied before each test; otherwise a release
    // left by an earlier test could still be offered.
    releases.listFiles()!!.forEach { it.delete() }
    harness = Harness()
    updates = harness.module("NativeBundleUpdates")
  }

  /** Publishes a release as the OTA server holds it, signed with a key other than the pinned one. */
  private fun publish(id: Int, size: Int? = null, url: String = "https://ota-primary.example/bundles/$id.jsbundle"): ByteArray {
    val bundle = "globalThis.release = $id;".toByteArray()
    // The native window of 1.0–9.9 and builds 1–1000 is wide. The declared size defaults to the
    // real byte count, but a caller can override it to advertise a different size. The signature
    // starts empty.
    val unsigned = BundleLoader.Manifest(id, "android", BundleLoader.sha256Hex(bundle), size ?: bundle.size, url, "1.0", "9.9", 1, 1000, "")
    val signer = Ed25519Signer().apply { init(true, Ed25519PrivateKeyParameters(SecureRandom())) }
    val payload = unsigned.canonicalBytes()
    signer.update(payload, 0, payload.size)
    // The stored JSON is rebuilt from the canonical bytes plus the signature, so it holds exactly
    // the signed fields. The same bytes are returned for tests that install the manifest
    // themselves.
    val manifest = JSONObject(String(payload)).put("signature", Base64.getEncoder().encodeToString(signer.generateSignature()))
    File(releases, "$id.json").writeText(manifest.toString())
    File(releases, "$id.jsbundle").writeBytes(bundle)
    return manifest.toString().toByteArray()
  }

  private fun sync() = harness.call { updates.sync(it) }.value

  /**
   * Returns the module's progress as the pair bytesReceived to bytesExpected.
   */
  private fun progress() = JSONObject(harness.call { updates.progress(it) }.value as String)
    .let { it.getLong("bytesReceived") to it.getLong("bytesExpected") }

  /**
   * Marks the release as active but not yet healthy, with the given count of pending launches, and
   * creates the ota folder first if it is missing.
   */
  private fun activate(releaseId: Int, pendingLaunches: Int = 0) =
    File(harness.app.filesDir, "ota/active.json").apply { parentFile!!.mkdirs() }
      .writeText("""{"releaseId":$releaseId,"healthy":false,"pendingLaunches":$pendingLaunches}""")

  @Test
  fun syncDownloadsAnOfferedReleaseAndVerificationRefusesIt() {
    assertEquals("upToDate", sync())
    assertEquals(BundleInstallCohort.installId(harness.app), Harness.standIn.lastHeaders.getFirst("X-MYRT-Install-ID"))

    val size = publish(4).let { File(releases, "4.jsbundle").length() }
    assertEquals("unavailable", sync())
    // Progress shows the whole file received (received equals expected equals the file length),
    // yet sync still ended "unavailable". Verification therefore refused the bundle after the
    // download completed.
    assertEquals(size to size, progress())
    assertEquals(0.0, harness.call { updates.activeReleaseId(it) }.value)
    assertFalse(File(harness.app.filesDir, "ota/4.jsbundle").exists())
  }

  @Test
  fun oversizeOrNonHttpsReleasesEndUnavailableWithoutADownload() {
    // Two cases: release 5 declares 32 MiB + 1 = 33554433 bytes, and release 6 is offered over
    // http. A null url means publish's default https URL is used.
    for ((id, size, url) in listOf(Triple(5, 32 * 1024 * 1024 + 1, null), Triple(6, null, "http://ota-primary.example/bundles/6.jsbundle"))) {
      releases.listFiles()!!.forEach { it.delete() }
      if (url == null) publish(id, size) else publish(id, size, url)
      assertEquals("unavailable", sync())
      // Received stays at 0 and expected at -1, which shows that no download was started for
      // either case.
      assertEquals(0L to -1L, progress())
    }
  }

  @Test
  fun aRevokedActiveReleaseIsDiscarded() {
    activate(7)
    File(releases, "revoked").writeText("3\n7\n")
    assertEquals("revoked", sync())
    assertEquals(0.0, harness.call { updates.activeReleaseId(it) }.value)
  }

  @Test
  fun markBootHealthyRaisesTheFloorThatSyncReports() {
    activate(9)
    assertEquals(9.0, harness.call { updates.activeReleaseId(it) }.value)
    harness.call { updates.markBootHealthy(it) }
    // After markBootHealthy, revoking the active release leaves rollbackFloor at 9, so the floor
    // outlives the active release.
    BundleLoader.revokeActive(harness.app)
    assertEquals(9, BundleLoader.rollbackFloor(harness.app))
    // Reported as currentReleaseId=9, release 9 is not offered again.
    publish(9)
    assertEquals("upToDate", sync())
  }

  @Test
  fun reloadAsksTheAppsHostAndResolves() {
    ShadowLog.clear()
    val reloaded = harness.call { updates.reload(it) }
    assertTrue(reloaded.done)
    assertNull(reloaded.code)
    // reload resolves at once with no error code. The host's "OTA bundle staged" log appears
    // later, so the test idles until it shows up.
    Harness.idleUntil { ShadowLog.getLogs().any { it.msg.endsWith("getOrCreateReloadTask()): OTA bundle staged") } }
  }

  @Test
  fun startUpDiscardsAReleaseThatFailsReVerificationOrTwoUnconfirmedBoots() {
    // Each pass installs release 11 into ota/ by copying its manifest and bundle, then activates
    // it with the given pending count. It expects no bundle path, no active release, and a
    // BundleLoader log ending with the reason paired with that count.
    for ((pending, reason) in listOf(0 to "bundle failed verification at launch", 1 to "failed boot health twice")) {
      val manifest = publish(11)
      File(harness.app.filesDir, "ota").mkdirs()
      File(harness.app.filesDir, "ota/11.json").writeBytes(manifest)
      File(releases, "11.jsbundle").copyTo(File(harness.app.filesDir, "ota/11.jsbundle"), overwrite = true)
      activate(11, pending)
      ShadowLog.clear()
      assertNull(BundleLoader.resolveBundlePath(harness.app))
      assertEquals(0, BundleLoader.activeReleaseId(harness.app))
      assertTrue(ShadowLog.getLogsForTag("BundleLoader").any { it.msg.endsWith(reason) })
    }
  }
}
