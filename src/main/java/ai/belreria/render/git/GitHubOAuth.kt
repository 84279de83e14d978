package ai.belreria.render.git

import ai.belreria.render.R
import android.content.Context
import android.net.Uri
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * GitHub sign-in for a public OAuth app: the device flow, and the browser flow with PKCE, so no
 * client secret ships in the app.
 *
 * The web and API base URLs are GitHub's unless the system property [BASE_PROPERTY] names another
 * host (a GitHub Enterprise server, or a local stand-in): its API then lives under `/api/v3`.
 */
class GitHubOAuth(context: Context) {
    private val prefs = context.getSharedPreferences("github_oauth", Context.MODE_PRIVATE)
    private val bakedClientId = context.getString(R.string.github_client_id).trim()

    /** A client id given in the build wins and cannot be edited in the app. */
    val clientIdBakedIn: Boolean = bakedClientId.isNotEmpty()

    /** Last interval the server asked for, per device code, to turn a slow_down into a step. */
    private val intervals = HashMap<String, Int>()

    private val webBase get() = System.getProperty(BASE_PROPERTY)?.trimEnd('/') ?: "https://github.com"
    private val apiBase get() = System.getProperty(BASE_PROPERTY)?.let { it.trimEnd('/') + "/api/v3" } ?: "https://api.github.com"

    fun clientId(): String = if (clientIdBakedIn) bakedClientId else prefs.getString(KEY_CLIENT_ID, "").orEmpty()

    fun setClientIdOverride(clientId: String) {
        prefs.edit().putString(KEY_CLIENT_ID, clientId.trim()).apply()
    }

    data class DeviceCode(
        val deviceCode: String,
        val userCode: String,
        val verificationUri: String,
        val intervalSeconds: Int,
        val expiresInSeconds: Int,
    )

    /** One poll of the token endpoint in the device flow. */
    sealed class Poll {
        object Pending : Poll()
        /** The server wants [seconds] more between polls, from now on. */
        data class SlowDown(val seconds: Int) : Poll()
        /** The request did not reach the server; the caller may try again. */
        data class Offline(val message: String) : Poll()
        data class Authorized(val token: String) : Poll()
        data class Failed(val message: String) : Poll()
    }

    /**
     * Builds the authorize URL with a fresh state and PKCE (S256) challenge. Both are kept in
     * preferences, because the app may be killed while the browser is in front.
     */
    fun beginRedirect(): Result<Uri> = runCatching {
        val state = randomToken()
        val verifier = randomToken()
        val challenge = base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        prefs.edit().putString(KEY_STATE, state).putString(KEY_VERIFIER, verifier).apply()
        Uri.parse("$webBase/login/oauth/authorize").buildUpon()
            .appendQueryParameter("client_id", clientId())
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .appendQueryParameter("scope", SCOPE)
            .appendQueryParameter("state", state)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .build()
    }

    fun isRedirect(uri: Uri): Boolean = uri.scheme == REDIRECT_SCHEME && uri.host == REDIRECT_HOST

    /** Returns the code of a redirect that answers the kept state; the state is used up either way. */
    fun consumeRedirect(uri: Uri): Result<String> {
        val expected = prefs.getString(KEY_STATE, null)
        prefs.edit().remove(KEY_STATE).apply()
        uri.getQueryParameter("error")?.let { error ->
            return Result.failure(IOException(uri.getQueryParameter("error_description") ?: error))
        }
        if (expected == null || uri.getQueryParameter("state") != expected) {
            return Result.failure(IllegalStateException("GitHub sign-in answered a different request. Try again."))
        }
        return uri.getQueryParameter("code")?.let { Result.success(it) }
            ?: Result.failure(IOException("GitHub sent no authorization code."))
    }

    /** Trades the code and the kept PKCE verifier for a token. */
    suspend fun exchangeRedirectCode(code: String): Result<String> {
        val verifier = prefs.getString(KEY_VERIFIER, null)
            ?: return Result.failure(IllegalStateException("No sign-in in progress."))
        prefs.edit().remove(KEY_VERIFIER).apply()
        return runCatching {
            val json = post(
                "$webBase/login/oauth/access_token",
                "client_id" to clientId(),
                "code" to code,
                "redirect_uri" to REDIRECT_URI,
                "code_verifier" to verifier,
                "grant_type" to "authorization_code",
            )
            json.optString("access_token").ifEmpty { throw IOException(errorOf(json)) }
        }
    }

    suspend fun requestDeviceCode(): Result<DeviceCode> = runCatching {
        val json = post("$webBase/login/device/code", "client_id" to clientId(), "scope" to SCOPE)
        if (!json.has("device_code")) throw IOException(errorOf(json))
        DeviceCode(
            deviceCode = json.getString("device_code"),
            userCode = json.getString("user_code"),
            verificationUri = json.getString("verification_uri"),
            intervalSeconds = json.optInt("interval", 5),
            expiresInSeconds = json.optInt("expires_in", 900),
        ).also { intervals[it.deviceCode] = it.intervalSeconds }
    }

    suspend fun poll(deviceCode: String): Poll {
        val json = try {
            post(
                "$webBase/login/oauth/access_token",
                "client_id" to clientId(),
                "device_code" to deviceCode,
                "grant_type" to "urn:ietf:params:oauth:grant-type:device_code",
            )
        } catch (e: IOException) {
            return Poll.Offline("Could not reach GitHub: ${e.message}")
        } catch (e: JSONException) {
            return Poll.Failed("GitHub sent an unreadable answer.")
        }
        json.optString("access_token").takeIf { it.isNotEmpty() }?.let {
            intervals.remove(deviceCode)
            return Poll.Authorized(it)
        }
        return when (json.optString("error")) {
            "authorization_pending" -> Poll.Pending
            "slow_down" -> {
                // The answer carries the new interval; the caller adds a step, so hand it the
                // difference (RFC 8628 says 5 s when the server does not say).
                val old = intervals[deviceCode] ?: 0
                val new = json.optInt("interval", old + SLOW_DOWN_STEP_SECONDS)
                intervals[deviceCode] = new
                Poll.SlowDown(new - old)
            }
            else -> {
                intervals.remove(deviceCode)
                Poll.Failed(errorOf(json))
            }
        }
    }

    suspend fun fetchLogin(token: String): Result<String> = runCatching {
        withContext(Dispatchers.IO) {
            val connection = URL("$apiBase/user").openConnection() as HttpURLConnection
            try {
                connection.setRequestProperty("Accept", "application/vnd.github+json")
                connection.setRequestProperty("Authorization", "Bearer $token")
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("GitHub answered ${connection.responseCode} for the user.")
                }
                JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).getString("login")
            } finally {
                connection.disconnect()
            }
        }
    }

    /** Posts a form and reads the JSON answer; GitHub reports OAuth errors in the body. */
    private suspend fun post(url: String, vararg form: Pair<String, String>): JSONObject = withContext(Dispatchers.IO) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            val body = form.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
            connection.outputStream.use { it.write(body.toByteArray()) }
            val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
            JSONObject(stream?.bufferedReader()?.use { it.readText() } ?: "{}")
        } finally {
            connection.disconnect()
        }
    }

    private fun errorOf(json: JSONObject): String =
        json.optString("error_description").ifEmpty { json.optString("error") }.ifEmpty { "GitHub refused the request." }

    private fun randomToken(): String = base64Url(ByteArray(32).also(SecureRandom()::nextBytes))

    private fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    companion object {
        /** System property with the base URL of the GitHub host to sign in at, e.g. `http://127.0.0.1:8088`. */
        const val BASE_PROPERTY = "render.github.url"
        const val REDIRECT_SCHEME = "ai.belreria.render"
        const val REDIRECT_HOST = "oauth"
        const val REDIRECT_URI = "$REDIRECT_SCHEME://$REDIRECT_HOST/callback"
        /** `repo` lets the token clone and push private repositories. */
        private const val SCOPE = "repo"
        private const val SLOW_DOWN_STEP_SECONDS = 5
        private const val KEY_CLIENT_ID = "client_id"
        private const val KEY_STATE = "state"
        private const val KEY_VERIFIER = "verifier"
    }
}
