package ai.belreria.render.git

import android.content.Context
import org.eclipse.jgit.transport.URIish

/**
 * Username and token per host, kept in app-private preferences. Remotes are matched by host only,
 * so one token serves every repository on that host.
 */
class GitCredentials(context: Context) {

    data class Entry(val username: String, val token: String)

    private val prefs = context.getSharedPreferences("git_credentials", Context.MODE_PRIVATE)

    fun put(host: String, username: String, token: String) {
        prefs.edit().putString("$host/user", username).putString("$host/token", token).apply()
    }

    /** Null unless both the username and the token are on file. */
    fun get(host: String): Entry? {
        val username = prefs.getString("$host/user", null) ?: return null
        val token = prefs.getString("$host/token", null) ?: return null
        return Entry(username, token)
    }

    /** The entry for the host of [remoteUrl]; URIish also reads the scp-like `git@host:path` form. */
    fun forRemote(remoteUrl: String): Entry? =
        runCatching { URIish(remoteUrl).host }.getOrNull()?.let(::get)

    fun forget(host: String) {
        prefs.edit().remove("$host/user").remove("$host/token").apply()
    }
}
