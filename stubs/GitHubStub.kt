/*
 * GitHubStub: a plain stand-in of GitHub's sign-in service for tests and local runs. Not GitHub's
 * code; it only answers the requests the app's GitHubOAuth makes, on 127.0.0.1:
 *   POST /login/device/code         device flow: issues a device code and a user code
 *   GET  /login/device              verification page; POST it user_code + action=approve|deny
 *   GET  /login/oauth/authorize     browser flow: redirects back with code + state (always approves)
 *   POST /login/oauth/access_token  device_code grant (authorization_pending, slow_down,
 *                                   expired_token, access_denied) and authorization_code + PKCE grant
 *   GET  /api/v3/user               the login behind a Bearer token
 * Codes and tokens are random and checked. Point the app at it with the system property
 * render.github.url=<url>. Start it alone with
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.GitHubStubKt -Dexec.args=8088
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * [interval] and [expiresIn] (seconds) go with every device code; [clock] (ms) decides expiry and
 * polling too fast, so a test can hand in the clock its app runs on.
 */
class GitHubStub(
    port: Int = 0,
    val login: String = "stand-in-user",
    private val interval: Int = 5,
    private val expiresIn: Int = 900,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    class Grant(val clientId: String, val deviceCode: String, val issuedAt: Long, var interval: Int) {
        @Volatile var lastPoll = issuedAt
        @Volatile var decision: Boolean? = null // true approved, false denied
    }

    private class AuthCode(val clientId: String, val redirectUri: String, val challenge: String, val issuedAt: Long)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    /** Device grants by user code. */
    val grants = ConcurrentHashMap<String, Grant>()
    private val authCodes = ConcurrentHashMap<String, AuthCode>()
    private val tokens = ConcurrentHashMap<String, String>()

    /** What the token endpoint answered, in order: an error code or "access_token". */
    val answers = CopyOnWriteArrayList<String>()

    init {
        server.createContext("/login/device/code") { ex -> deviceCode(ex) }
        server.createContext("/login/device") { ex -> verify(ex) }
        server.createContext("/login/oauth/authorize") { ex -> authorize(ex) }
        server.createContext("/login/oauth/access_token") { ex -> accessToken(ex) }
        server.createContext("/api/v3/user") { ex -> user(ex) }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    /** Raises the interval this user code must keep, as a busy server does: a poll at the old pace gets slow_down. */
    fun slowDown(userCode: String) {
        grants.getValue(userCode).interval += SLOW_DOWN_STEP
    }

    private fun deviceCode(ex: HttpExchange) {
        val form = form(ex)
        val clientId = form["client_id"].orEmpty()
        if (clientId.isEmpty()) return send(ex, 400, json("error" to "unauthorized_client", "error_description" to "No client_id."))
        val userCode = random(4).uppercase().chunked(4).joinToString("-")
        val grant = Grant(clientId, random(20), clock(), interval)
        grants[userCode] = grant
        send(ex, 200, json(
            "device_code" to grant.deviceCode, "user_code" to userCode, "verification_uri" to "$url/login/device",
            "expires_in" to expiresIn, "interval" to interval,
        ))
    }

    private fun verify(ex: HttpExchange) {
        if (ex.requestMethod == "GET") {
            return send(ex, 200, """<form method="post"><input name="user_code"><button name="action" value="approve">Authorize</button>""" +
                """<button name="action" value="deny">Cancel</button></form>""", "text/html")
        }
        val form = form(ex)
        val grant = grants[form["user_code"].orEmpty().uppercase()]
        if (grant == null || expired(grant)) return send(ex, 404, "Unknown or expired code.", "text/plain")
        grant.decision = form["action"] == "approve"
        send(ex, 200, if (grant.decision == true) "Device authorized." else "Device denied.", "text/plain")
    }

    private fun authorize(ex: HttpExchange) {
        val q = parse(ex.requestURI.rawQuery)
        val redirect = q["redirect_uri"].orEmpty()
        val challenge = q["code_challenge"].orEmpty()
        if (q["client_id"].isNullOrEmpty() || redirect.isEmpty() || challenge.isEmpty() || q["code_challenge_method"] != "S256") {
            return send(ex, 400, "client_id, redirect_uri and an S256 code_challenge are required.", "text/plain")
        }
        val code = random(20)
        authCodes[code] = AuthCode(q.getValue("client_id"), redirect, challenge, clock())
        ex.responseHeaders.add("Location", "$redirect?code=$code&state=${URLEncoder.encode(q["state"].orEmpty(), "UTF-8")}")
        ex.sendResponseHeaders(302, -1)
        ex.close()
    }

    private fun accessToken(ex: HttpExchange) {
        val form = form(ex)
        val answer = when (form["grant_type"]) {
            "urn:ietf:params:oauth:grant-type:device_code" -> devicePoll(form)
            "authorization_code" -> {
                val code = authCodes.remove(form["code"].orEmpty())
                val verifier = form["code_verifier"].orEmpty()
                if (code == null || code.clientId != form["client_id"] || code.redirectUri != form["redirect_uri"] ||
                    clock() - code.issuedAt > CODE_LIFETIME_MS || s256(verifier) != code.challenge
                ) error("bad_verification_code", "The code passed is incorrect or expired.")
                else issue()
            }
            else -> error("unsupported_grant_type", "Unknown grant_type.")
        }
        answers += answer.first
        send(ex, 200, answer.second)
    }

    private fun devicePoll(form: Map<String, String>): Pair<String, String> {
        val entry = grants.entries.firstOrNull { it.value.deviceCode == form["device_code"] && it.value.clientId == form["client_id"] }
            ?: return error("incorrect_device_code", "The device_code provided is not valid.")
        val grant = entry.value
        val now = clock()
        val tooSoon = now - grant.lastPoll < grant.interval * 1000L
        grant.lastPoll = now
        return when {
            expired(grant) -> error("expired_token", "The device code has expired.")
            grant.decision == false -> error("access_denied", "The authorization request was denied.")
            tooSoon -> "slow_down" to json("error" to "slow_down", "error_description" to "Too many requests.", "interval" to grant.interval)
            grant.decision == true -> { grants.remove(entry.key); issue() }
            else -> error("authorization_pending", "The authorization request is still pending.")
        }
    }

    private fun user(ex: HttpExchange) {
        val token = ex.requestHeaders.getFirst("Authorization")?.substringAfter(' ')
        val login = token?.let(tokens::get) ?: return send(ex, 401, json("message" to "Bad credentials"))
        send(ex, 200, json("login" to login))
    }

    private fun expired(grant: Grant) = clock() - grant.issuedAt >= expiresIn * 1000L

    private fun issue(): Pair<String, String> {
        val token = "gho_" + random(20)
        tokens[token] = login
        return "access_token" to json("access_token" to token, "token_type" to "bearer", "scope" to "repo")
    }

    private fun error(code: String, description: String) = code to json("error" to code, "error_description" to description)

    private fun form(ex: HttpExchange) = parse(ex.requestBody.readBytes().toString(Charsets.UTF_8))

    private fun parse(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun send(ex: HttpExchange, status: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun json(vararg pairs: Pair<String, Any>) = pairs.joinToString(",", "{", "}") { (k, v) ->
        "\"$k\":" + if (v is Number) v else "\"" + v.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }

    private fun random(bytes: Int): String = ByteArray(bytes).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }

    private fun s256(verifier: String) =
        Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    private companion object {
        const val SLOW_DOWN_STEP = 5
        const val CODE_LIFETIME_MS = 10 * 60 * 1000L
    }
}

/** Runs the stand-in alone on the given port (default: a free one) until the process is stopped. */
fun main(args: Array<String>) {
    val stub = GitHubStub(port = args.firstOrNull()?.toInt() ?: 0).start()
    println("GitHub stand-in on ${stub.url}; run the app with -Drender.github.url=${stub.url}")
}
