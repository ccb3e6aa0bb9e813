/*
 * Tests BundleLoader.Manifest's JSON parsing, the canonical byte form that gets signed, and the
 * refusals of BundleLoader.verify. All three tests start from one fixed manifest string. Its
 * fields are listed in an order different from the canonical output.
 */
package com.torvotec.app.ota

import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BundleManifestTest {
  /**
   * The signature "c2ln" is placeholder Base64, and the sha256 "ab" does not match any real
   * bundle. Only the parse and canonical tests rely on these values as they are.
   */
  private val json = """{"signature":"c2ln","maxNativeBuild":200,"minNativeBuild":80,"maxNativeVersion":"1.9",
    "minNativeVersion":"1.1","bundleUrl":"https://ota-primary.example/b/7.jsbundle","bundleSize":3,
    "bundleSha256":"ab","platform":"android","releaseId":7}"""

  @Test
  fun parseTakesEveryFieldAndRefusesAMissingOrMistypedOne() {
    assertEquals(
      BundleLoader.Manifest(7, "android", "ab", 3, "https://ota-primary.example/b/7.jsbundle", "1.1", "1.9", 80, 200, "c2ln"),
      BundleLoader.Manifest.parse(json),
    )
    // parse gives null rather than throwing in three cases: a required field is removed, releaseId
    // holds a string instead of a number, or the text is not JSON at all.
    assertNull(BundleLoader.Manifest.parse(json.replace(""""signature":"c2ln",""", "")))
    assertNull(BundleLoader.Manifest.parse(json.replace(""""releaseId":7""", """"releaseId":"seven"""")))
    assertNull(BundleLoader.Manifest.parse("not json"))
  }

  @Test
  fun canonicalBytesAreTheSignedFieldsInOrderWithMinimalEscaping() {
    val manifest = BundleLoader.Manifest.parse(json)!!.copy(bundleUrl = "https://h/a\"b\\c/d\n\t\b\u000c\r\u0001é")
    assertEquals(
      """{"releaseId":7,"platform":"android","bundleSha256":"ab","bundleSize":3,""" +
        """"bundleUrl":"https://h/a\"b\\c/d\n\t\b\f\r\u0001é","minNativeVersion":"1.1","maxNativeVersion":"1.9",""" +
        """"minNativeBuild":80,"maxNativeBuild":200}""",
      String(manifest.canonicalBytes(), Charsets.UTF_8),
    )
  }

  @Test
  fun verifyRefusesAnotherKeyPlatformOrScheme() {
    val manifest = BundleLoader.Manifest.parse(json)!!
    val signer = Ed25519Signer().apply { init(true, Ed25519PrivateKeyParameters(SecureRandom())) }
    signer.update(manifest.canonicalBytes(), 0, manifest.canonicalBytes().size)
    val signed = manifest.copy(signature = Base64.getEncoder().encodeToString(signer.generateSignature()))
    // The key is freshly random, so verify refuses even the unaltered signed copy. It also refuses
    // the ios and http variants, and the unsigned manifest that still carries "c2ln".
    for (refused in listOf(signed, signed.copy(platform = "ios"), signed.copy(bundleUrl = "http://ota-primary.example/b"), manifest)) {
      assertFalse(BundleLoader.verify(refused))
    }
  }
}
