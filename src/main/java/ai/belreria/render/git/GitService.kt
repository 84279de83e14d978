package ai.belreria.render.git

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.BranchTrackingStatus
import org.eclipse.jgit.lib.PersonIdent
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.storage.file.FileBasedConfig
import org.eclipse.jgit.transport.RefSpec
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider
import org.eclipse.jgit.util.FS

/**
 * The on-device git facade: clone a remote repository into the app's own
 * storage, then inspect, commit, pull and push it. JGit is the engine.
 *
 * Every repository operation is a `suspend` that runs on the IO dispatcher
 * via [runCatching], so a bad URL or a missing object surfaces as a failed
 * [Result] rather than a crash.
 */
class GitService(private val context: Context) {

    private val credentials = GitCredentials(context)

    init {
        // Prepare the JGit environment before any repository is touched.
        GitEnvironment.ensure(context)
    }

    /** The directory holding every cloned repository. */
    fun reposDir(): File = GitEnvironment.reposDir(context)

    /** Cloned repositories, sorted by folder name. */
    fun repositories(): List<File> =
        (reposDir().listFiles() ?: emptyArray())
            .filter { it.isDirectory && File(it, ".git").exists() }
            .sortedBy { it.name.lowercase() }

    /**
     * Clone [url] into the repos folder. The checkout folder is derived from
     * the URL unless [name] is given. Saved credentials for the host are used
     * when present.
     */
    suspend fun clone(url: String, name: String? = null): Result<File> = io {
        val folder = File(reposDir(), sanitized(name ?: nameFromUrl(url)))
        require(!folder.exists()) { "${folder.name} is already cloned." }
        Git.cloneRepository()
            .setURI(url)
            .setDirectory(folder)
            .setCredentialsProvider(providerFor(url))
            .call()
            .use { /* close the repo JGit returns; it is reopened per operation */ }
        folder
    }

    /** The working tree's status: branch, ahead/behind, and changed files. */
    suspend fun status(repo: File): Result<GitStatus> = io {
        open(repo).use { git ->
            val st = git.status().call()
            val changes = buildList {
                st.modified.forEach { add(GitChange(it, GitChange.Kind.MODIFIED)) }
                st.changed.forEach { add(GitChange(it, GitChange.Kind.MODIFIED)) }
                st.added.forEach { add(GitChange(it, GitChange.Kind.ADDED)) }
                st.removed.forEach { add(GitChange(it, GitChange.Kind.REMOVED)) }
                st.missing.forEach { add(GitChange(it, GitChange.Kind.REMOVED)) }
                st.untracked.forEach { add(GitChange(it, GitChange.Kind.UNTRACKED)) }
                st.conflicting.forEach { add(GitChange(it, GitChange.Kind.CONFLICT)) }
            }.distinctBy { it.path }.sortedBy { it.path }

            val repository = git.repository
            val branch = repository.branch ?: "HEAD"
            val tracking = runCatching { BranchTrackingStatus.of(repository, branch) }.getOrNull()
            GitStatus(
                branch = branch,
                ahead = tracking?.aheadCount ?: 0,
                behind = tracking?.behindCount ?: 0,
                changes = changes,
                remoteUrl = repository.config.getString("remote", "origin", "url"),
            )
        }
    }

    /** Recent commits on the current branch, newest first. */
    suspend fun log(repo: File, max: Int = 50): Result<List<GitCommit>> = io {
        open(repo).use { git ->
            git.log().setMaxCount(max).call().map { it.toCommit() }
        }
    }

    /** Local branch names. */
    suspend fun branches(repo: File): Result<List<String>> = io {
        open(repo).use { git ->
            git.branchList().call().map { Repository.shortenRefName(it.name) }
        }
    }

    /** Switch to [branch], creating it from origin/[branch] if it doesn't exist locally. */
    suspend fun checkout(repo: File, branch: String): Result<Unit> = io {
        open(repo).use { git ->
            val exists = git.branchList().call().any { Repository.shortenRefName(it.name) == branch }
            val cmd = git.checkout().setName(branch)
            if (!exists) cmd.setCreateBranch(true).setStartPoint("origin/$branch")
            cmd.call()
        }
    }

    /** Pull the current branch from origin. */
    suspend fun pull(repo: File): Result<String> = io {
        open(repo).use { git ->
            val provider = git.repository.config
                .getString("remote", "origin", "url")
                ?.let { providerFor(it) }
            val result = git.pull().setCredentialsProvider(provider).setRebase(false).call()
            if (!result.isSuccessful) {
                error(result.mergeResult?.mergeStatus?.toString()
                    ?: result.rebaseResult?.status?.toString()
                    ?: "Pull failed")
            }
            result.mergeResult?.mergeStatus?.toString() ?: "Up to date"
        }
    }

    /**
     * Stage the whole working tree (or the given [paths]), commit it as
     * [author] with [message], and — when [push] is true — push the current
     * branch to origin.
     */
    suspend fun commit(
        repo: File,
        message: String,
        paths: List<String>,
        author: PersonIdent?,
        push: Boolean,
    ): Result<String> = io {
        require(message.isNotBlank()) { "A commit needs a message." }
        open(repo).use { git ->
            if (paths.isEmpty()) {
                git.add().addFilepattern(".").call()
                git.add().addFilepattern(".").setUpdate(true).call() // stage deletions
            } else {
                paths.forEach { git.add().addFilepattern(it).call() }
                paths.forEach { git.add().addFilepattern(it).setUpdate(true).call() }
            }
            val commit = git.commit().setMessage(message).apply {
                author?.let { setAuthor(it); setCommitter(it) }
            }.call()

            if (!push) return@io "Committed ${commit.abbreviate(7).name()}"

            val url = git.repository.config.getString("remote", "origin", "url")
                ?: error("This repository has no origin remote to push to.")
            val branch = git.repository.branch
            val result = git.push()
                .setCredentialsProvider(providerFor(url))
                .setRefSpecs(RefSpec("refs/heads/$branch:refs/heads/$branch"))
                .call()
            val rejected = result.flatMap { it.remoteUpdates }
                .filter { it.status.name.let { s -> !s.startsWith("OK") && s != "UP_TO_DATE" } }
            if (rejected.isNotEmpty()) error("Push rejected: ${rejected.joinToString { "${it.remoteName} ${it.status}" }}")
            "Pushed ${commit.abbreviate(7).name()} to $branch"
        }
    }

    /**
     * Source text for a side-by-side diff of [path] against HEAD. Returns the
     * HEAD blob and the working-tree file; either is null when it is missing,
     * unreadable, or (for the working file) too large.
     */
    suspend fun diffSources(repo: File, path: String): Result<Pair<String?, String?>> = io {
        open(repo).use { git ->
            val repository = git.repository
            val before = runCatching {
                val id = repository.resolve("HEAD:$path") ?: return@runCatching null
                String(repository.open(id).bytes, Charsets.UTF_8)
            }.getOrNull()
            val file = File(repository.workTree, path)
            val after = if (file.isFile && file.length() < MAX_DIFF_BYTES)
                runCatching { file.readText() }.getOrNull() else null
            before to after
        }
    }

    /** The author identity to commit as, from the app-private `.gitconfig` — null if unset. */
    suspend fun identity(): Result<PersonIdent?> = io {
        val cfg = gitConfig()
        cfg.load()
        val name = cfg.getString("user", null, "name")
        val email = cfg.getString("user", null, "email")
        if (name.isNullOrBlank() || email.isNullOrBlank()) null else PersonIdent(name, email)
    }

    /** Persist the commit author into the app-private `.gitconfig`. */
    suspend fun setIdentity(name: String, email: String): Result<Unit> = io {
        val cfg = gitConfig()
        cfg.load()
        cfg.setString("user", null, "name", name)
        cfg.setString("user", null, "email", email)
        cfg.save()
    }

    // ── Credentials ─────────────────────────────────────────────────────────

    /** Store a token for a host so clone/pull/push can authenticate. */
    fun saveCredentials(host: String, username: String, token: String) {
        credentials.put(host, username, token)
    }

    /** True when a token is saved for the host of [remoteUrl]. */
    fun hasCredentials(remoteUrl: String): Boolean = credentials.forRemote(remoteUrl) != null

    /** The username on file for [host], to prefill the token sheet. */
    fun credentialUsername(host: String): String? = credentials.get(host)?.username

    /** Forget a host's token. */
    fun forgetCredentials(host: String) {
        credentials.forget(host)
    }

    // ── internals ───────────────────────────────────────────────────────────

    private fun providerFor(url: String): UsernamePasswordCredentialsProvider? =
        credentials.forRemote(url)?.let { UsernamePasswordCredentialsProvider(it.username, it.token) }

    private fun open(repo: File): Git = Git.open(repo)

    /** The git config file in the app's git home directory. */
    private fun gitConfig(): FileBasedConfig =
        FileBasedConfig(File(GitEnvironment.homeDir(context), ".gitconfig"), FS.DETECTED)

    private fun RevCommit.toCommit() = GitCommit(
        hash = name,
        shortHash = abbreviate(7).name(),
        subject = shortMessage,
        author = authorIdent?.name ?: "unknown",
        timestamp = authorIdent?.`when`?.time ?: 0L,
    )

    private fun sanitized(value: String): String =
        value.replace(Regex("[^A-Za-z0-9._-]+"), "-").trim('-', '.').ifEmpty { "repo" }

    /** Run a blocking git [block] off the main thread, capturing any failure. */
    private suspend fun <T> io(block: () -> T): Result<T> =
        withContext(Dispatchers.IO) { runCatching { block() } }

    companion object {
        /** Largest file (bytes) the side-by-side diff will read into memory. */
        private const val MAX_DIFF_BYTES = 2 * 1024 * 1024L

        /** The last path segment of [url] without `.git`, or `repo` when it is empty. */
        fun nameFromUrl(url: String): String =
            url.trimEnd('/').substringAfterLast('/').removeSuffix(".git").ifEmpty { "repo" }
    }
}
