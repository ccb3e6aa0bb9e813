package com.torvotec.app.ota

import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

/**
 * Native-side OTA loader: resolves which JS bundle to run and manages the
 * on-device state behind it.
 *
 * Bundle files live in `ota/` under the app's files directory.
 * `resolveBundlePath` decides which bundle to run on every startup and
 * self-heals: a downloaded bundle that never confirms boot health (two failed
 * boots, or a corrupt/incompatible file) is discarded, falling back to the
 * built-in bundle.
 *
 * Every received bundle is signature-verified before it is written; a corrupt
 * or incompatible bundle is never installed.
 */
object BundleLoader {
  private const val TAG = "BundleLoader"
  private const val STATE_DIR_NAME = "ota"
  private const val ACTIVE_FILE_NAME = "active.json"
  private const val ROLLBACK_FLOOR_FILE = "rollback_floor"

  /** Asset directory whose drawable subdirectories are staged beside the bundle file. */
  private const val OTA_DRAWABLE_ASSET_ROOT = "ota-drawable"

  /** Bundle-signing public key (base64 Ed25519). */
  const val signingPublicKeyBase64: String = "Z/GlpMU9Uod9GqopvO3UnrlZbNMMBSQthwlIBJp9e7Y="

  /** Loading OTA bundles requires a pinned key; an unconfigured key means always use the built-in bundle. */
  fun isEnabled(): Boolean = signingPublicKeyBase64.isNotEmpty()

  /** A persisted record of which OTA release is active and whether it has proven healthy. */
  data class ActiveState(var releaseId: Int, var healthy: Boolean, var pendingLaunches: Int)

  /**
   * Returns the absolute file path of the OTA bundle to run, or null to fall
   * back to the built-in bundle. Self-heals on failed boots.
   */
  fun resolveBundlePath(context: Context): String? {
    if (!isEnabled()) return null
    val state = readActive(context) ?: return null

    // Keep the counter across launches until healthy is confirmed; cleared by markBootHealthy.
    if (state.healthy) {
      state.healthy = false
      state.pendingLaunches = 0
      writeActive(context, state)
    } else {
      // The count is written before the bundle runs, so a crash during boot still counts. After
      // install (pending 0), the first launch runs at 1 and the next unconfirmed launch reaches 2
      // and falls back.
      state.pendingLaunches += 1
      if (state.pendingLaunches >= 2) {
        discardActive(context, "failed boot health twice")
        return null
      }
      writeActive(context, state)
    }

    val bundleFile = bundleFile(context, state.releaseId)
    if (!bundleFile.exists()) {
      discardActive(context, "bundle file missing")
      return null
    }

    val bundleBytes = try {
      bundleFile.readBytes()
    } catch (_: Exception) {
      discardActive(context, "bundle file unreadable")
      return null
    }

    // The manifest is re-verified from disk, so a manifest or signature altered after install is
    // rejected here.
    val manifest = readVerifiedManifest(context, state.releaseId)
      ?: run {
        discardActive(context, "bundle failed verification at launch")
        return null
      }

    // The hash is checked against the signed manifest, not the install-time check, so a bundle
    // file changed on disk is caught. Compatibility is checked again because the native app may
    // have been updated since install.
    if (sha256Hex(bundleBytes) != manifest.bundleSha256 || !isCompatible(context, manifest)) {
      discardActive(context, "bundle failed verification at launch")
      return null
    }

    return bundleFile.absolutePath
  }

  /** Marks the running OTA release as healthy. */
  fun markBootHealthy(context: Context) {
    val state = readActive(context) ?: return
    state.healthy = true
    state.pendingLaunches = 0
    writeActive(context, state)
    // The floor rises only on a confirmed healthy boot. An installed but never-confirmed release
    // therefore does not block reinstalling older ids.
    raiseRollbackFloor(context, state.releaseId)
  }

  /**
   * `releaseId` of the active OTA bundle, or `0` when none is active. Reads
   * only the small `active.json`, never the bundle file.
   */
  fun activeReleaseId(context: Context): Int = readActive(context)?.releaseId ?: 0

  /**
   * Anti-rollback floor for reporting: the larger of the persisted `rollback_floor`
   * and the currently-active OTA release.
   */
  fun rollbackFloorForReporting(context: Context): Int =
    maxOf(rollbackFloor(context), activeReleaseId(context))

  /**
   * Copies every drawable directory under the `ota-drawable` asset root into
   * the state directory beside the bundle. Strict: a failed copy returns
   * false so the install fails.
   */
  private fun stageBundledDrawables(context: Context): Boolean {
    return try {
      val assets = context.assets
      // A missing asset root means there is nothing to stage, which counts as success.
      val assetDirs = assets.list(OTA_DRAWABLE_ASSET_ROOT) ?: return true
      for (assetDirName in assetDirs) {
        val fileNames = assets.list("$OTA_DRAWABLE_ASSET_ROOT/$assetDirName")
        // Plain files under the asset root list as empty and are skipped.
        if (fileNames.isNullOrEmpty()) continue
        val drawableDir = File(stateDir(context), assetDirName)
        if (!drawableDir.exists()) drawableDir.mkdirs()
        for (fileName in fileNames) {
          val drawableFile = File(drawableDir, fileName)
          // Existing files of the same name are overwritten on every install.
          assets.open("$OTA_DRAWABLE_ASSET_ROOT/$assetDirName/$fileName").use { input ->
            FileOutputStream(drawableFile).use { output -> input.copyTo(output) }
          }
        }
      }
      true
    } catch (e: Exception) {
      Log.e(TAG, "Failed to stage drawables beside the bundle", e)
      false
    }
  }

  /** Verifies and installs a downloaded release into the `ota/` state directory. */
  fun install(
    context: Context,
    manifestData: ByteArray,
    bundleData: ByteArray
  ): Boolean {
    val manifestJson = try {
      String(manifestData, StandardCharsets.UTF_8)
    } catch (_: Exception) {
      return false
    }
    val manifest = Manifest.parse(manifestJson) ?: return false

    if (!verify(manifest)) return false
    // Equal ids are rejected too, so the release at the floor can never be installed again.
    if (manifest.releaseId <= rollbackFloor(context)) return false
    // The cheap size check runs before hashing the whole bundle.
    if (manifest.bundleSize != bundleData.size) return false
    if (sha256Hex(bundleData) != manifest.bundleSha256) return false
    if (!isCompatible(context, manifest)) return false

    val stateDir = stateDir(context)
    val finalBundlePath = bundleFile(context, manifest.releaseId)
    val stagingPath = File(stateDir, "${manifest.releaseId}.jsbundle.partial")

    try {
      FileOutputStream(stagingPath).use { it.write(bundleData) }
      // The existing target is removed first because renameTo can fail when the destination
      // exists.
      if (finalBundlePath.exists()) {
        finalBundlePath.delete()
      }
      if (!stagingPath.renameTo(finalBundlePath)) return false

      // Persist the signed manifest so resolveBundlePath can re-verify it later.
      manifestFile(context, manifest.releaseId).outputStream().use { it.write(manifestData) }
      if (!stageBundledDrawables(context)) return false

      // Activate only after the bundle file is safely in place.
      writeActive(context, ActiveState(manifest.releaseId, healthy = false, 0))
      // Pruning runs after activation, so a failed install never deletes the bundle that is
      // currently active.
      pruneOldBundles(context, keepingReleaseId = manifest.releaseId)
      return true
    } catch (e: Exception) {
      Log.e(TAG, "Install failed", e)
      stagingPath.delete()
      return false
    }
  }

  /** Discards the running OTA release for a server directive, leaving the built-in bundle active. */
  fun revokeActive(context: Context) = discardActive(context, "revoked by server")

  /** A signed OTA release manifest. */
  data class Manifest(
    val releaseId: Int,
    val platform: String,
    val bundleSha256: String,
    val bundleSize: Int,
    val bundleUrl: String,
    val minNativeVersion: String,
    val maxNativeVersion: String,
    val minNativeBuild: Int,
    val maxNativeBuild: Int,
    val signature: String
  ) {
    /**
     * Canonical signing payload: every field except `signature`, in this exact
     * order, as a single JSON object with no whitespace.
     */
    fun canonicalBytes(): ByteArray {
      // The field order and the absence of whitespace must match what the signer produced byte for
      // byte. Reordering, adding or dropping a field invalidates every existing signature. The
      // output looks like {"releaseId":7,"platform":"android",...}.
      fun strField(key: String, value: String) = "${jsonString(key)}:${jsonString(value)}"
      fun numField(key: String, value: Int) = "${jsonString(key)}:$value"

      val json = "{" + listOf(
        numField("releaseId", releaseId),
        strField("platform", platform),
        strField("bundleSha256", bundleSha256),
        numField("bundleSize", bundleSize),
        strField("bundleUrl", bundleUrl),
        strField("minNativeVersion", minNativeVersion),
        strField("maxNativeVersion", maxNativeVersion),
        numField("minNativeBuild", minNativeBuild),
        numField("maxNativeBuild", maxNativeBuild)
      ).joinToString(",") + "}"
      return json.toByteArray(StandardCharsets.UTF_8)
    }

    companion object {
      /**
       * JSON string escaping: `"` and `\` are backslash-escaped, control
       * characters below U+0020 use their short form when one exists
       * (\b \f \n \r \t) and `\u00XX` otherwise, and everything else
       * including `/` and non-ASCII is emitted raw.
       */
      fun jsonString(value: String): String {
        val sb = StringBuilder("\"")
        for (ch in value) {
          when (ch) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\b' -> sb.append("\\b")
            '\u000C' -> sb.append("\\f")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            else -> {
              if (ch.code < 0x20) {
                sb.append(String.format("\\u%04x", ch.code))
              } else {
                sb.append(ch)
              }
            }
          }
        }
        sb.append("\"")
        return sb.toString()
      }

      /**
       * Parses a manifest JSON payload into a [Manifest]. Returns null if any
       * field is absent or cannot be read.
       */
      fun parse(jsonStr: String): Manifest? {
        return try {
          val json = JSONObject(jsonStr)
          // The canonical payload is rebuilt from these parsed values, not from the raw text. The
          // signature therefore covers the parsed form of each field.
          Manifest(
            releaseId = json.getInt("releaseId"),
            platform = json.getString("platform"),
            bundleSha256 = json.getString("bundleSha256"),
            bundleSize = json.getInt("bundleSize"),
            bundleUrl = json.getString("bundleUrl"),
            minNativeVersion = json.getString("minNativeVersion"),
            maxNativeVersion = json.getString("maxNativeVersion"),
            minNativeBuild = json.getInt("minNativeBuild"),
            maxNativeBuild = json.getInt("maxNativeBuild"),
            signature = json.getString("signature")
          )
        } catch (_: Exception) {
          null
        }
      }
    }
  }

  /** Verifies a manifest's platform, URL scheme and Ed25519 signature. */
  fun verify(manifest: Manifest): Boolean {
    if (manifest.platform != "android") return false
    if (!manifest.bundleUrl.startsWith("https://")) return false
    return try {
      val key = Base64.decode(signingPublicKeyBase64, Base64.DEFAULT)
      // Ed25519 public keys are 32 bytes and signatures 64 bytes. A malformed base64 string throws
      // and is caught below as a failed verification.
      if (key.size != 32) return false
      val signature = Base64.decode(manifest.signature, Base64.DEFAULT)
      if (signature.size != 64) return false

      val payload = manifest.canonicalBytes()
      val verifier = Ed25519Signer()
      verifier.init(false, Ed25519PublicKeyParameters(key, 0))
      verifier.update(payload, 0, payload.size)
      verifier.verifySignature(signature)
    } catch (e: Exception) {
      Log.e(TAG, "Verification error", e)
      false
    }
  }

  /** Re-reads and re-verifies a stored manifest for release id. */
  private fun readVerifiedManifest(context: Context, releaseId: Int): Manifest? {
    val file = manifestFile(context, releaseId)
    if (!file.exists()) return null
    return try {
      val jsonStr = file.readText(StandardCharsets.UTF_8)
      val manifest = Manifest.parse(jsonStr) ?: return null
      // A manifest copied under another release's file name is rejected even if its signature is
      // valid.
      if (manifest.releaseId != releaseId) return null
      if (!verify(manifest)) return null
      manifest
    } catch (_: Exception) {
      null
    }
  }

  /** Checks a manifest's native compatibility window against this app build. */
  private fun isCompatible(context: Context, manifest: Manifest): Boolean {
    val packageInfo = try {
      context.packageManager.getPackageInfo(context.packageName, 0)
    } catch (_: Exception) {
      return false
    }
    // A missing versionName becomes "", which compares as [-1]. It therefore falls below any
    // minimum version whose first component is 0 or more.
    val nativeVersion = packageInfo.versionName ?: ""
    @Suppress("DEPRECATION")
    val nativeBuild = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // Only the low 32 bits of longVersionCode are kept.
      packageInfo.longVersionCode.toInt()
    } else {
      packageInfo.versionCode
    }

    if (nativeBuild < manifest.minNativeBuild) return false
    if (nativeBuild > manifest.maxNativeBuild) return false
    if (compare(nativeVersion, manifest.minNativeVersion) < 0) return false
    if (compare(nativeVersion, manifest.maxNativeVersion) > 0) return false
    return true
  }

  /**
   * Dot-separated numeric version comparison. Non-numeric components compare
   * as -1; missing trailing components compare as 0.
   */
  private fun compare(left: String, right: String): Int {
    // For example, "1.2" equals "1.2.0", "1.10" is greater than "1.9", and "1.2-beta" parses as
    // [1, -1].
    val leftParts = left.split(".").map { it.toIntOrNull() ?: -1 }
    val rightParts = right.split(".").map { it.toIntOrNull() ?: -1 }
    val count = maxOf(leftParts.size, rightParts.size)
    for (i in 0 until count) {
      val l = leftParts.getOrElse(i) { 0 }
      val r = rightParts.getOrElse(i) { 0 }
      if (l < r) return -1
      if (l > r) return 1
    }
    return 0
  }

  /** Returns the lowercase hex SHA-256 of data. */
  fun sha256Hex(data: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(data)
    val sb = StringBuilder()
    for (byte in digest) {
      // A negative byte formats as its unsigned value (-1 becomes "ff"), so the result is always
      // 64 characters.
      sb.append(String.format("%02x", byte))
    }
    return sb.toString()
  }

  /** `ota/` under the app's files directory, created on first use. */
  private fun stateDir(context: Context): File {
    val dir = File(context.filesDir, STATE_DIR_NAME)
    if (!dir.exists()) {
      dir.mkdirs()
    }
    return dir
  }

  private fun bundleFile(context: Context, releaseId: Int) =
    File(stateDir(context), "$releaseId.jsbundle")

  private fun manifestFile(context: Context, releaseId: Int) =
    File(stateDir(context), "$releaseId.json")

  private fun activeFile(context: Context) = File(stateDir(context), ACTIVE_FILE_NAME)

  private fun readActive(context: Context): ActiveState? {
    val file = activeFile(context)
    // Unreadable or malformed state reads as null, which callers treat as "run the built-in
    // bundle".
    if (!file.exists()) return null
    return try {
      val jsonStr = file.readText(StandardCharsets.UTF_8)
      val json = JSONObject(jsonStr)
      ActiveState(
        releaseId = json.getInt("releaseId"),
        healthy = json.getBoolean("healthy"),
        pendingLaunches = json.getInt("pendingLaunches")
      )
    } catch (_: Exception) {
      null
    }
  }

  private fun writeActive(context: Context, state: ActiveState) {
    val file = activeFile(context)
    try {
      val json = JSONObject()
        .put("releaseId", state.releaseId)
        .put("healthy", state.healthy)
        .put("pendingLaunches", state.pendingLaunches)
      // If this write fails, the launch counter is not advanced on disk.
      file.outputStream().use { it.write(json.toString().toByteArray(StandardCharsets.UTF_8)) }
    } catch (_: Exception) {
      // best-effort write
    }
  }

  private fun discardActive(context: Context, reason: String) {
    Log.w(TAG, "falling back to built-in bundle: $reason")
    try {
      // Only the active marker is removed. The bundle and manifest files stay until a later
      // install prunes them.
      activeFile(context).delete()
    } catch (_: Exception) {
      // best-effort delete
    }
  }

  /**
   * Deletes cached bundles other than the active one and its predecessor. The
   * predecessor is the highest release id below the active one that still has
   * a bundle on disk.
   */
  private fun pruneOldBundles(context: Context, keepingReleaseId: Int) {
    val dir = stateDir(context)
    val files = dir.listFiles() ?: return
    val cachedIds = files.mapNotNull {
      val name = it.name
      // Only .jsbundle files drive pruning. A manifest without a matching bundle file is never
      // deleted here.
      if (name.endsWith(".jsbundle")) name.removeSuffix(".jsbundle").toIntOrNull() else null
    }
    val predecessorId =
      cachedIds.filter { it < keepingReleaseId }.maxOrNull() ?: keepingReleaseId
    val keep = setOf(keepingReleaseId, predecessorId)
    for (id in cachedIds) {
      if (id in keep) continue
      try {
        bundleFile(context, id).delete()
        manifestFile(context, id).delete()
      } catch (_: Exception) {
        // best-effort delete
      }
    }
  }

  /** The highest numeric release id ever healthy-booted (anti-rollback floor). */
  fun rollbackFloor(context: Context): Int {
    val file = File(stateDir(context), ROLLBACK_FLOOR_FILE)
    if (!file.exists()) return 0
    return try {
      // A missing or unparseable floor reads as 0, which allows any positive release id.
      file.readText(StandardCharsets.UTF_8).trim().toIntOrNull() ?: 0
    } catch (_: Exception) {
      0
    }
  }

  private fun raiseRollbackFloor(context: Context, releaseId: Int) {
    // The floor only ever rises; a lower or equal id leaves it unchanged.
    if (releaseId <= rollbackFloor(context)) return
    val file = File(stateDir(context), ROLLBACK_FLOOR_FILE)
    try {
      file.outputStream().use { it.write(releaseId.toString().toByteArray(StandardCharsets.UTF_8)) }
    } catch (_: Exception) {
      // best-effort write
    }
  }
}
