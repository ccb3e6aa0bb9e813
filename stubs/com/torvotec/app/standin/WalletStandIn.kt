/*
 * Stand-in for the wallet API and the OTA server, which can't be had here: one small HTTP server on
 * 127.0.0.1 that does their work for real (sessions, movement intents with TOTP approval, OTA
 * releases served from a folder). Google's sign-in is stood in plainly: an idToken names its user.
 * [route] puts the server behind the app's fixed https hosts inside this JVM.
 */
package com.torvotec.app.standin

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class WalletStandIn(private val totpSecret: ByteArray, private val releases: File) {
  private data class Principal(val identityId: String, val accountId: String)

  private class Intent(val accountId: String, val json: JSONObject, var approved: Boolean = false)

  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  private val random = SecureRandom()
  private val identities = ConcurrentHashMap<String, String>()
  private val accounts = ConcurrentHashMap<String, List<String>>()
  private val sessions = ConcurrentHashMap<String, Principal>()
  private val intents = ConcurrentHashMap<String, Intent>()

  /** The headers of the last request, as they arrived. */
  @Volatile var lastHeaders: Headers = Headers()
    private set

  val port: Int get() = server.address.port

  init {
    server.createContext("/") { exchange ->
      exchange.use {
        try {
          handle(it)
        } catch (e: Exception) {
          reply(it, 400, error(e.message ?: "bad request"))
        }
      }
    }
    server.executor = Executors.newCachedThreadPool()
    server.start()
  }

  /** The accounts of the identity that [idToken] names, its first one being where sign-in lands. */
  fun accountsOf(idToken: String): List<String> = accounts.getValue(identities.getValue(idToken))

  private fun handle(exchange: HttpExchange) {
    lastHeaders = exchange.requestHeaders
    val method = exchange.requestMethod
    val path = exchange.requestURI.path
    val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
    when {
      method == "POST" && path == "/v1/auth/google" -> signIn(exchange, body)
      method == "GET" && path == "/v1/client-bundle" -> clientBundle(exchange)
      method == "GET" && path.startsWith("/bundles/") -> bundle(exchange, path.removePrefix("/bundles/"))
      else -> {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val principal = token?.let { sessions[it] }
        if (token == null || principal == null) return reply(exchange, 401, error("unauthorized"))
        authorized(exchange, method, path, body, token, principal)
      }
    }
  }

  private fun authorized(exchange: HttpExchange, method: String, path: String, body: String, token: String, principal: Principal) {
    val intentPath = Regex("^/v1/movement-intents/([A-Za-z0-9]+)(/approval)?$").find(path)
    when {
      method == "POST" && path == "/v1/auth/account-switch" -> {
        val accountId = JSONObject(body).getString("accountId")
        if (accountId !in accounts.getValue(principal.identityId)) return reply(exchange, 403, error("not your account"))
        sessions.remove(token)
        reply(exchange, 200, session(Principal(principal.identityId, accountId)))
      }
      method == "POST" && path == "/v1/auth/logout" -> {
        sessions.remove(token)
        reply(exchange, 204, null)
      }
      method == "GET" && path == "/v1/session" -> reply(exchange, 200, principalJson(principal))
      method == "POST" && path == "/v1/movement-intents" -> createIntent(exchange, JSONObject(body), principal)
      intentPath != null -> {
        val id = intentPath.groupValues[1]
        val intent = intents[id]?.takeIf { it.accountId == principal.accountId }
          ?: return reply(exchange, 404, error("unknown intent"))
        when {
          method == "GET" && intentPath.groupValues[2].isEmpty() -> reply(exchange, 200, intent.json)
          method == "POST" && intentPath.groupValues[2].isNotEmpty() -> approve(exchange, intent)
          else -> reply(exchange, 405, error("method not allowed"))
        }
      }
      else -> reply(exchange, 404, error("not found"))
    }
  }

  private fun signIn(exchange: HttpExchange, body: String) {
    val idToken = JSONObject(body).optString("idToken")
    if (idToken.isEmpty()) return reply(exchange, 400, error("idToken is required"))
    // Any non-empty idToken is accepted with no check. A real Google ID token, by contrast, is a
    // signed JWT whose signature and audience a server verifies. Each new string gets a fresh
    // identity that owns two accounts.
    val identityId = identities.computeIfAbsent(idToken) { randomId() }
    val owned = accounts.computeIfAbsent(identityId) { listOf(randomId(), randomId()) }
    reply(exchange, 200, session(Principal(identityId, owned.first())))
  }

  private fun session(principal: Principal): JSONObject {
    val token = randomId() + randomId()
    sessions[token] = principal
    return JSONObject().put("accessToken", token).put("principal", principalJson(principal))
  }

  private fun principalJson(principal: Principal) =
    JSONObject().put("identityId", principal.identityId).put("accountId", principal.accountId)

  private fun createIntent(exchange: HttpExchange, request: JSONObject, principal: Principal) {
    val mode = request.getString("mode")
    val amount = BigDecimal(request.getString("amount"))
    val destination = request.getString("destination")
    val fee = if (request.isNull("fee")) null else BigDecimal(request.getString("fee"))
    if (mode !in setOf("withdraw", "transfer") || amount.signum() <= 0 || destination.isBlank()) {
      return reply(exchange, 400, error("invalid movement"))
    }
    val id = randomId()
    val display = JSONObject()
      .put("mode", mode)
      .put("amountText", amount.toPlainString())
      .put("destinationText", destination)
      .put("destinationLabel", request.opt("destinationLabel") ?: JSONObject.NULL)
      .put("feeText", fee?.toPlainString() ?: JSONObject.NULL)
      .put("totalText", fee?.let { amount.add(it).toPlainString() } ?: JSONObject.NULL)
    val json = JSONObject().put("intentId", id).put("display", display)
    intents[id] = Intent(principal.accountId, json)
    reply(exchange, 200, json)
  }

  private fun approve(exchange: HttpExchange, intent: Intent) {
    val code = exchange.requestHeaders.getFirst("x-totp-code")
    if (exchange.requestHeaders.getFirst("Idempotency-Key").isNullOrEmpty()) {
      return reply(exchange, 400, error("Idempotency-Key is required"))
    }
    // The current 30-second step, and the one before it for a code typed at its end.
    val now = System.currentTimeMillis()
    if (code == null || (code != totp(totpSecret, now) && code != totp(totpSecret, now - 30_000))) {
      return reply(exchange, 401, error("wrong code"))
    }
    synchronized(intent) {
      if (intent.approved) return reply(exchange, 409, error("already approved"))
      intent.approved = true
    }
    reply(exchange, 200, JSONObject().put("intentId", intent.json.getString("intentId")).put("approved", true))
  }

  /** The newest published release above currentReleaseId whose native window holds this app. */
  private fun clientBundle(exchange: HttpExchange) {
    val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
      .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
    val current = query["currentReleaseId"]?.toIntOrNull() ?: 0
    val revoked = File(releases, "revoked").takeIf { it.exists() }?.readLines()?.mapNotNull { it.trim().toIntOrNull() }
    if (revoked != null && current in revoked) return reply(exchange, 200, JSONObject().put("revoked", true))
    val version = query["appVersion"] ?: ""
    val build = query["appBuild"]?.toIntOrNull() ?: 0
    val offer = releases.listFiles { file -> file.name.endsWith(".json") }.orEmpty()
      .map { JSONObject(it.readText()) }
      .filter {
        it.getString("platform") == query["platform"] && it.getInt("releaseId") > current &&
          build in it.getInt("minNativeBuild")..it.getInt("maxNativeBuild") &&
          compareVersions(version, it.getString("minNativeVersion")) >= 0 &&
          compareVersions(version, it.getString("maxNativeVersion")) <= 0
      }
      .maxByOrNull { it.getInt("releaseId") }
    reply(exchange, 200, JSONObject().put("update", offer ?: JSONObject.NULL))
  }

  private fun bundle(exchange: HttpExchange, name: String) {
    val file = File(releases, name)
    if (!Regex("^[A-Za-z0-9_-]+\\.jsbundle$").matches(name) || !file.isFile) return reply(exchange, 404, error("not found"))
    val bytes = file.readBytes()
    exchange.sendResponseHeaders(200, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  private fun compareVersions(left: String, right: String): Int {
    val l = left.split(".").map { it.toIntOrNull() ?: -1 }
    val r = right.split(".").map { it.toIntOrNull() ?: -1 }
    return (0 until maxOf(l.size, r.size)).map { l.getOrElse(it) { 0 }.compareTo(r.getOrElse(it) { 0 }) }
      .firstOrNull { it != 0 } ?: 0
  }

  private fun randomId(): String = ByteArray(12).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

  private fun error(message: String) = JSONObject().put("error", message)

  private fun reply(exchange: HttpExchange, status: Int, body: JSONObject?) {
    if (body == null) return exchange.sendResponseHeaders(status, -1)
    val bytes = body.toString().toByteArray(Charsets.UTF_8)
    exchange.responseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  companion object {
    private val HOSTS = setOf("api.custody.example", "ota-primary.example", "ota-fallback.example")
    private const val PORT_PROPERTY = "standin.port"

    /** The RFC 6238 code (HMAC-SHA1, 30-second steps, 6 digits) of [secret] at [timeMillis]. */
    fun totp(secret: ByteArray, timeMillis: Long): String {
      val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }
      val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 30_000).array())
      val offset = hash.last().toInt() and 0x0f
      val binary = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
      return "%06d".format(binary % 1_000_000)
    }

    /**
     * Sends this JVM's https connections to the app's fixed hosts (which the JVM hosts file in
     * stubs/hosts resolves to a documentation address) to [standIn] over http on loopback. The
     * factory can be set once per JVM; it reads the port of the newest stand-in.
     */
    @Synchronized
    fun route(standIn: WalletStandIn) {
      if (System.getProperty(PORT_PROPERTY) == null) {
        URL.setURLStreamHandlerFactory { protocol ->
          if (protocol != "https") return@setURLStreamHandlerFactory null
          object : URLStreamHandler() {
            override fun openConnection(url: URL): URLConnection {
              if (url.host !in HOSTS) throw IOException("no route to ${url.host} here")
              return URL("http", "127.0.0.1", System.getProperty(PORT_PROPERTY).toInt(), url.file).openConnection()
            }
          }
        }
      }
      System.setProperty(PORT_PROPERTY, standIn.port.toString())
    }
  }
}
