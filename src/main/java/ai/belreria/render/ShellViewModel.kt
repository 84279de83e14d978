/*
 * Holds the reader shell's whole UI state in one MutableStateFlow of ShellState and changes it
 * only through update with copy, so the UI observes a single immutable snapshot. Document opening,
 * find-in-page, the lazily listed workspace tree, workspace grep, git operations, GitHub sign-in
 * and the push endpoint each write their own slice of that state. Slow work runs in viewModelScope
 * coroutines, with disk and listing work moved to Dispatchers.IO and diffing to
 * Dispatchers.Default, and results are folded back into the state afterwards. The tree is rebuilt
 * from four private caches (listed children, directory contexts, expanded ids and in-flight ids)
 * each time one of them changes.
 */
package ai.belreria.render

import ai.belreria.render.data.DocumentLoader
import ai.belreria.render.data.DocumentSource
import ai.belreria.render.data.ReaderPrefs
import ai.belreria.render.data.ReaderSettings
import ai.belreria.render.git.GitHubOAuth
import ai.belreria.render.git.GitService
import ai.belreria.render.net.PushServer
import ai.belreria.render.workspace.FileRef
import ai.belreria.render.workspace.GrepEngine
import ai.belreria.render.workspace.GrepHit
import ai.belreria.render.workspace.IgnoreStack
import ai.belreria.render.workspace.TreeAccess
import ai.belreria.render.workspace.TreeEntry
import ai.belreria.render.workspace.WorkspaceRoot
import ai.belreria.render.workspace.WorkspaceStore
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.FileObserver
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Owns the shell's state as a single immutable [ShellState]; every change goes through [copy].
 */
class ShellViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The initial ShellState is read from these stores, so they must be built before the state
     * flow below.
     */
    internal val prefs = ReaderPrefs(app)
    internal val store = WorkspaceStore(app)
    internal val git = GitService(app)
    private val gitHubOAuth = GitHubOAuth(app)
    private val pushServer = PushServer(app)
    /**
     * Internal rather than private so helpers in the same module, such as the grep collector and
     * file observer, can write state directly.
     */
    internal val _state = MutableStateFlow(
        ShellState(
            settings = prefs.load(),
            workspace = store.activeWorkspace(),
            favorites = store.favorites(),
            recents = store.recents(),
        ),
    )
    val state: StateFlow<ShellState> = _state.asStateFlow()

    /** Listed children per directory, keyed by document id. */
    private val children = HashMap<String, List<TreeEntry>>()
    /** Resolution context per directory id (root = ""). Listings read it off the main thread. */
    internal val dirContexts = ConcurrentHashMap<String, DirContext>()
    /**
     * Expanded directory ids are kept across refreshWorkspace, which is what lets loadDirectory
     * list still-open folders again after their children cache is cleared.
     */
    private val expandedDirs = LinkedHashSet<String>()
    /**
     * Ids with a listing in flight; loadDirectory uses it to drop duplicate requests, and
     * publishTree uses it to flag rows as loading.
     */
    private val loadingDirs = HashSet<String>()

    /** Relative path of a directory and the ignore rules that apply inside it. */
    internal data class DirContext(val relPath: String, val stack: IgnoreStack)

    /**
     * The observer for the open document; closeDocument and watchDocument stop and replace it, so
     * at most one is ever live.
     */
    private var watcher: FileObserver? = null
    internal var reloadJob: Job? = null
    private var grepJob: Job? = null
    /**
     * Only the latest GitHub sign-in flow runs; each new flow, a cancel or a sign-out cancels this
     * job first.
     */
    private var gitHubJob: Job? = null

    /**
     * Null when no repository is selected, which turns every git action that starts with this call
     * into a no-op.
     */
    private fun repoFile(): File? = _state.value.git.activeRepo?.let(::File)

    /**
     * Runs once on construction: lists the saved workspace root if there is one, finds local
     * repositories, and reads any stored GitHub sign-in.
     */
    init {
        _state.value.workspace?.let(::refreshWorkspaceTree)
        refreshRepositories()
        refreshGitHubAuth()
    }

    /** Opens [uri] for reading. */
    fun open(
        uri: Uri,
        persistPermission: Boolean,
        targetLine: Int? = null,
        remember: Boolean = true,
    ) {
        // The application context is used because the view model outlives any single Activity.
        val app = getApplication<Application>()
        if (persistPermission) DocumentSource.tryPersistPermission(app, uri)
        // Loading is raised and the old error cleared before the coroutine starts, so the UI
        // reacts at once.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch { openFileBody(app, uri, remember, targetLine) }
    }

    fun restoreLastDocument() {
        // Skips the restore when a document is already shown or one is loading, so a later call
        // cannot replace a document the user picked.
        if (_state.value.document != null || _state.value.loading) return
        // Passes remember = false and does not persist permission again, because this URI is
        // already the stored last document.
        prefs.lastDocument()?.let { open(it, false, remember = false) }
    }

    fun closeDocument() {
        // The watcher is stopped and any pending reload cancelled first, so a late file change
        // cannot bring the closed document back through reloadInPlace.
        watcher?.stopWatching()
        watcher = null
        reloadJob?.cancel()
        // Clears the stored last document so restoreLastDocument finds nothing to reopen.
        prefs.setLastDocument(null)
        _state.update {
            it.copy(
                loading = false,
                document = null,
                displayName = "",
                targetLine = null,
                error = null,
                find = FindState(),
            )
        }
    }

    fun onTargetLineConsumed() = _state.update { it.copy(targetLine = null) }
    fun dismissError() = _state.update { it.copy(error = null) }

    // ---- settings ------------------------------------------------------------------------

    fun updateSettings(transform: (ReaderSettings) -> ReaderSettings) {
        _state.update {
            // The transformed settings are saved inside the same update that publishes them.
            val next = transform(it.settings).also(prefs::save)
            it.copy(settings = next)
        }
    }

    // ---- find ----------------------------------------------------------------------------

    fun openFind() = _state.update { it.copy(find = it.find.copy(open = true)) }
    fun closeFind() = _state.update { it.copy(find = FindState()) }
    fun setFindQuery(query: String) = _state.update {
        it.copy(find = it.find.copy(query = query, activeIndex = 0))
    }

    /** Records the match count for the current query, wrapping the active index into range. */
    fun onFindResults(total: Int) = _state.update {
        // Example: activeIndex 5 with total 3 gives 2; Kotlin's mod keeps the result non-negative,
        // so -1 with total 3 also gives 2. A total of 0 resets the index to 0.
        val safeIndex = if (total == 0) 0 else it.find.activeIndex.mod(total)
        it.copy(find = it.find.copy(total = total, activeIndex = safeIndex))
    }

    fun findNext() = stepFind(+1)
    fun findPrevious() = stepFind(-1)
    /**
     * Wraps at both ends: with 4 matches, stepping -1 from index 0 lands on 3, and +1 from 3 lands
     * on 0.
     */
    private fun stepFind(delta: Int) {
        _state.update { state ->
            val total = state.find.total
            // With no matches the same state object is returned, so the flow emits nothing.
            if (total == 0) return@update state
            val next = (state.find.activeIndex + delta).mod(total)
            state.copy(find = state.find.copy(activeIndex = next))
        }
    }

    // ---- workspace -----------------------------------------------------------------------

    fun openWorkspace(treeUri: Uri) {
        val app = getApplication<Application>()
        // Local trees need no persisted grant; for others a failed grant is swallowed and opening
        // goes on with whatever access already exists.
        if (!TreeAccess.isLocal(treeUri)) {
            runCatching {
                app.contentResolver.takePersistableUriPermission(
                    treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
        }
        viewModelScope.launch {
            // The store call runs on IO; the caches below are cleared only after it returns, back
            // on the main thread where the view model reads them.
            val root = withContext(Dispatchers.IO) { store.openWorkspace(app, treeUri) }
            children.clear()
            dirContexts.clear()
            expandedDirs.clear()
            loadingDirs.clear()
            // The tree is emptied before the new root is listed, so no rows from the previous
            // workspace remain on screen.
            _state.update { it.copy(workspace = root, tree = emptyList()) }
            refreshWorkspaceTree(root)
        }
    }

    /**
     * Unlike openWorkspace, this keeps expandedDirs, so folders that were open are listed again as
     * their parents' listings come back.
     */
    fun refreshWorkspace() {
        children.clear()
        dirContexts.clear()
        _state.value.workspace?.let(::refreshWorkspaceTree)
    }

    private fun refreshWorkspaceTree(root: WorkspaceRoot) {
        // If the root id cannot be read from the tree URI, nothing is listed and the tree keeps
        // its current rows.
        val rootId = runCatching { TreeAccess.rootDocId(root.treeUri) }.getOrNull() ?: return
        // The root's relative path is the empty string; loadDirectory and publishTree use that to
        // build child paths without a leading slash.
        dirContexts[rootId] = DirContext("", IgnoreStack.ROOT)
        expandedDirs += rootId
        loadDirectory(root, rootId)
    }

    fun toggleDirectory(row: TreeRowUi) {
        val root = _state.value.workspace ?: return
        val id = row.entry.docId
        // Collapsing keeps the cached children, so expanding again only republishes and does not
        // list the folder a second time.
        if (id in expandedDirs) {
            expandedDirs.remove(id)
            publishTree()
        } else {
            expandedDirs += id
            if (id in children) publishTree() else loadDirectory(root, id)
        }
    }

    fun toggleShowIgnored() {
        _state.update { it.copy(showIgnored = !it.showIgnored) }
        publishTree()
    }

    private fun loadDirectory(root: WorkspaceRoot, docId: String) {
        // A second request for an id still being listed is dropped; the first request's result
        // serves both.
        if (!loadingDirs.add(docId)) return
        // Published before listing starts, so the row shows its loading flag straight away.
        publishTree()
        val app = getApplication<Application>()
        viewModelScope.launch {
            // The view model itself is passed in so the listing can read dirContexts from the IO
            // thread.
            val result = withContext(Dispatchers.IO) { loadDirectoryResult(app, root, docId, this@ShellViewModel) }
            result.fold(
                onSuccess = { (entries, dirRef, parentStack) ->
                    children[docId] = entries
                    dirContexts[docId] = DirContext(dirRef.relPath, parentStack)
                    for (entry in entries) {
                        if (entry.isDir) {
                            // Example: inside "src", a folder "main" gets "src/main"; at the root,
                            // where relPath is empty, it gets just "main".
                            val sub = if (dirRef.relPath.isEmpty()) entry.name else "${dirRef.relPath}/${entry.name}"
                            // Every subfolder is given the stack returned for this directory, so a
                            // later listing of that subfolder can resolve its ignore rules.
                            dirContexts[entry.docId] = DirContext(sub, parentStack)
                            // A folder still expanded after a refresh is listed again.
                            if (entry.docId in expandedDirs && entry.docId !in children) loadDirectory(root, entry.docId)
                        }
                    }
                    loadingDirs -= docId
                    publishTree()
                },
                onFailure = {
                    loadingDirs -= docId
                    _state.update {
                        // The error is shown, but the folder stays marked expanded with no
                        // children, so it shows as open and empty until it is toggled or
                        // refreshed.
                        it.copy(error = "Could not list folder — workspace access may have been revoked.")
                    }
                    publishTree()
                },
            )
        }
    }

    /**
     * Rebuilds every visible row from the caches each time rather than patching the list, so rows
     * stay in step with expandedDirs, loadingDirs and showIgnored.
     */
    private fun publishTree() {
        val root = _state.value.workspace ?: return
        val rootId = runCatching { TreeAccess.rootDocId(root.treeUri) }.getOrNull() ?: return
        val showIgnored = _state.value.showIgnored
        val rows = mutableListOf<TreeRowUi>()

        // Depth-first: a directory's rows are followed at once by its expanded children's rows. A
        // directory with no listing or no context ends its branch quietly.
        fun walk(dirId: String, level: Int) {
            val entries = children[dirId] ?: return
            val context = dirContexts[dirId] ?: return
            for (entry in entries) {
                val rel = if (context.relPath.isEmpty()) entry.name else "${context.relPath}/${entry.name}"
                // Matched against the path relative to the workspace root, using the rules that
                // apply in the parent directory.
                val ignored = context.stack.isIgnored(rel, entry.isDir)
                // A hidden ignored folder is skipped before recursion, so none of its contents
                // appear either.
                if (ignored && !showIgnored) continue
                val expanded = entry.isDir && entry.docId in expandedDirs
                rows += TreeRowUi(entry, level, rel, expanded, ignored, entry.docId in loadingDirs)
                // Example: root holds an expanded "src" containing "A.kt", giving "src" at level 0
                // and "src/A.kt" at level 1.
                if (expanded) walk(entry.docId, level + 1)
            }
        }
        walk(rootId, 0)
        _state.update { it.copy(tree = rows) }
    }

    fun openFromTree(row: TreeRowUi) = open(row.entry.uri, false)

    fun toggleFavorite(ref: FileRef) {
        // The store returns the updated favorites list, and that list replaces the one in state.
        _state.update { it.copy(favorites = store.toggleFavorite(ref)) }
    }

    /**
     * Compares URIs only, so the same file reached through a different URI does not count as a
     * favorite.
     */
    fun isFavorite(uri: Uri): Boolean = _state.value.favorites.any { it.uri == uri }

    // ---- search --------------------------------------------------------------------------

    fun setGrepQuery(query: String) = _state.update {
        it.copy(grep = it.grep.copy(query = query))
    }

    fun setGrepRegex(useRegex: Boolean) = _state.update {
        it.copy(grep = it.grep.copy(useRegex = useRegex))
    }

    fun runGrep() {
        val root = _state.value.workspace ?: return
        val query = _state.value.grep.query
        // A blank query starts nothing and leaves the previous results on screen.
        if (query.isBlank()) return
        // Only one search runs at a time; starting a new one cancels the old one before its
        // results are reset.
        grepJob?.cancel()
        _state.update {
            it.copy(grep = it.grep.copy(running = true, hits = emptyList(), filesScanned = 0, capped = false, error = null))
        }
        grepJob = viewModelScope.launch {
            GrepEngine.search(
                getApplication(),
                root.treeUri,
                query,
                _state.value.grep.useRegex,
            ).collect(GrepCollector(this@ShellViewModel))
        }
    }

    fun cancelGrep() {
        grepJob?.cancel()
        // Only the running flag is cleared; hits found so far stay visible.
        _state.update { it.copy(grep = it.grep.copy(running = false)) }
    }

    /**
     * The hit's line becomes the target line, so the opened document can scroll to the match.
     */
    fun openGrepHit(hit: GrepHit) = open(hit.uri, false, hit.line)

    // ---- git — delegates to GitService, keeps lifecycle/state here -----------------------

    fun refreshRepositories() {
        viewModelScope.launch {
            val repos = withContext(Dispatchers.IO) {
                repositoryPaths()
            }
            _state.update {
                val current = it.git.activeRepo
                // Keeps the current repository if it is still on disk; otherwise takes the first
                // found. Example: active "/a" with repos ["/b", "/c"] becomes "/b", and an empty
                // list gives null.
                val active = current.takeIf { path -> path != null && repos.contains(path) }
                    ?: repos.firstOrNull()
                it.copy(git = it.git.copy(repos = repos, activeRepo = active))
            }
            // Status is reloaded only when a repository ended up selected.
            if (repoFile() != null) refreshGit()
        }
    }

    fun selectRepository(path: String) {
        // Status and log are cleared so the previous repository's data is not shown while the new
        // one loads; branches are kept until refreshGit replaces them.
        _state.update { it.copy(git = it.git.copy(activeRepo = path, status = null, log = emptyList())) }
        refreshGit()
    }

    fun browseRepository() {
        val repo = repoFile() ?: return
        openWorkspace(Uri.fromFile(repo))
    }

    fun refreshGit() {
        val repo = repoFile() ?: return
        viewModelScope.launch {
            _state.update { it.copy(git = it.git.copy(isWorking = true)) }
            // The three reads run one after another in this coroutine and all finish before state
            // is written once.
            val status = git.status(repo)
            val log = git.log(repo)
            val branches = git.branches(repo)
            _state.update {
                it.copy(
                    error = status.exceptionOrNull()?.let { error -> "git: ${error.message}" } ?: it.error,
                    git = it.git.copy(
                        status = status.getOrNull(),
                        log = log.getOrNull().orEmpty(),
                        branches = branches.getOrNull().orEmpty(),
                        isWorking = false,
                    ),
                )
            }
        }
    }

    fun cloneRepository(url: String) {
        viewModelScope.launch {
            _state.update { it.copy(git = it.git.copy(isWorking = true)) }
            git.clone(url)
                .onSuccess { dir ->
                    // Make the fresh clone the active repository, then browse it as a workspace.
                    _state.update { it.copy(git = it.git.copy(activeRepo = dir.absolutePath, isWorking = false)) }
                    // refreshRepositories keeps the clone active as long as it shows up in the new
                    // listing.
                    refreshRepositories()
                    openWorkspace(Uri.fromFile(dir))
                }
                .onFailure { failGit("Clone failed: ${it.message}") }
        }
    }

    fun pull() {
        val repo = repoFile() ?: return
        viewModelScope.launch {
            _state.update { it.copy(git = it.git.copy(isWorking = true)) }
            git.pull(repo)
                .onSuccess { summary ->
                    _state.update {
                        // The error field also carries success notices here, so the pull summary
                        // shows in the same place as errors.
                        it.copy(git = it.git.copy(isWorking = false), error = "Pull: $summary")
                    }
                    refreshGit()
                    // Pulled changes can alter files on disk, so the workspace tree is listed
                    // again as well as the git status.
                    refreshWorkspace()
                }
                .onFailure { failGit("Pull failed: ${it.message}") }
        }
    }

    fun commit(message: String, push: Boolean, paths: List<String> = emptyList()) {
        val repo = repoFile() ?: return
        viewModelScope.launch {
            _state.update { it.copy(git = it.git.copy(isWorking = true)) }
            // A failed identity lookup passes a null author to the commit instead of stopping it.
            val author = git.identity().getOrNull()
            git.commit(repo, message, paths, author, push)
                .onSuccess { summary ->
                    _state.update {
                        it.copy(git = it.git.copy(isWorking = false), error = summary)
                    }
                    refreshGit()
                }
                .onFailure { failGit("Commit failed: ${it.message}") }
        }
    }

    fun checkout(branch: String) {
        val repo = repoFile() ?: return
        viewModelScope.launch {
            _state.update { it.copy(git = it.git.copy(isWorking = true)) }
            git.checkout(repo, branch)
                .onSuccess {
                    _state.update { it.copy(git = it.git.copy(isWorking = false)) }
                    refreshGit()
                    // Switching branch changes the working tree, so the workspace is listed again.
                    refreshWorkspace()
                }
                .onFailure { failGit("Checkout failed: ${it.message}") }
        }
    }

    /** Loads both sides of [path], then computes the diff on the Default dispatcher. */
    fun showDiff(path: String) {
        val repo = repoFile() ?: return
        viewModelScope.launch {
            _state.update { it.copy(git = it.git.copy(isWorking = true)) }
            val (old, new) = git.diffSources(repo, path).getOrElse {
                // A failed load is reported through failGit, which also clears isWorking before
                // the coroutine returns.
                failGit("Diff failed: ${it.message}")
                return@launch
            }
            // The extension is matched case-insensitively: "README.MD" gives "md" and is prose,
            // while "Makefile" has no dot and gives "", which is not.
            val prose = path.substringAfterLast('.', "").lowercase() in PROSE_EXT
            val diff = withContext(Dispatchers.Default) {
                // Runs off the main thread, since the diff cost grows with file size.
                diffFile(old, new, prose)
            }
            _state.update {
                it.copy(git = it.git.copy(isWorking = false, diff = DiffTarget(path, diff)))
            }
        }
    }

    /**
     * Only the diff is dropped; status, log and branches stay as they were.
     */
    fun closeDiff() = _state.update { it.copy(git = it.git.copy(diff = null)) }

    fun saveGitCredentials(host: String, username: String, token: String) {
        git.saveCredentials(host, username, token)
    }

    /** The username on file for [host], to prefill the credentials fields. */
    fun gitCredentialUsername(host: String): String? = git.credentialUsername(host)

    fun forgetGitCredentials(host: String) = git.forgetCredentials(host)

    fun setGitIdentity(name: String, email: String) {
        viewModelScope.launch { git.setIdentity(name, email) }
    }

    /**
     * Reads the stored github.com username and the client id setup into state; refreshGitHubAuth
     * is called again after the client id changes.
     */
    private fun refreshGitHubAuth() = _state.update {
        it.copy(
            gitHub = it.gitHub.copy(
                username = git.credentialUsername("github.com"),
                oauthConfigured = gitHubOAuth.clientId().isNotBlank(),
                clientIdEditable = !gitHubOAuth.clientIdBakedIn,
            ),
        )
    }

    fun setGitHubClientId(clientId: String) {
        gitHubOAuth.setClientIdOverride(clientId)
        // Republished at once so the configured flag follows the new override.
        refreshGitHubAuth()
    }

    fun startGitHubLogin() {
        // Without a client id neither sign-in flow can start, so the error is shown instead.
        if (gitHubOAuth.clientId().isBlank()) {
            _state.update {
                it.copy(gitHub = it.gitHub.copy(
                    phase = GitHubAuthState.Phase.Error,
                    message = "Add a GitHub OAuth client id first.",
                ))
            }
            return
        }
        gitHubOAuth.beginRedirect().fold(
            onSuccess = { uri ->
                _state.update {
                    it.copy(gitHub = it.gitHub.copy(
                        phase = GitHubAuthState.Phase.Requesting,
                        userCode = null,
                        verificationUri = null,
                        message = "Opening GitHub.",
                    ))
                }
                if (openExternal(uri)) _state.update {
                    it.copy(gitHub = it.gitHub.copy(
                        phase = GitHubAuthState.Phase.AwaitingUser,
                        message = "Finish authorization in GitHub; the app will reopen automatically.",
                    ))
                }
            },
            onFailure = { error ->
                _state.update {
                    it.copy(gitHub = it.gitHub.copy(
                        phase = GitHubAuthState.Phase.Error,
                        message = error.message ?: "Could not start GitHub sign-in.",
                    ))
                }
            },
        )
    }

    fun handleGitHubOAuthRedirect(uri: Uri): Boolean {
        // Returns false for URIs that are not this sign-in redirect, so the caller can handle them
        // some other way.
        if (!gitHubOAuth.isRedirect(uri)) return false
        // A redirect replaces any running sign-in flow, device polling included.
        gitHubJob?.cancel()
        gitHubJob = viewModelScope.launch {
            _state.update {
                it.copy(gitHub = it.gitHub.copy(
                    phase = GitHubAuthState.Phase.Requesting,
                    userCode = null,
                    message = "Finishing GitHub sign-in.",
                ))
            }
            val code = gitHubOAuth.consumeRedirect(uri).getOrElse { error ->
                _state.update {
                    it.copy(gitHub = it.gitHub.copy(
                        phase = GitHubAuthState.Phase.Error,
                        message = error.message ?: "GitHub sign-in was cancelled.",
                    ))
                }
                return@launch
            }
            gitHubOAuth.exchangeRedirectCode(code)
                .fold(
                    onSuccess = { finishGitHubLogin(it) },
                    onFailure = { error ->
                        _state.update {
                            it.copy(gitHub = it.gitHub.copy(
                                phase = GitHubAuthState.Phase.Error,
                                message = (error.message ?: "GitHub did not return a token.") +
                                    " Use device code sign-in if this OAuth app still requires a client secret.",
                            ))
                        }
                    },
                )
        }
        return true
    }

    fun startGitHubDeviceLogin() {
        if (gitHubOAuth.clientId().isBlank()) {
            _state.update {
                it.copy(gitHub = it.gitHub.copy(
                    phase = GitHubAuthState.Phase.Error,
                    message = "Add a GitHub OAuth client id first.",
                ))
            }
            return
        }
        gitHubJob?.cancel()
        // Polling runs inside gitHubJob so cancelGitHubLogin, signOutGitHub or a new sign-in stops
        // it.
        gitHubJob = viewModelScope.launch {
            _state.update {
                it.copy(gitHub = it.gitHub.copy(
                    phase = GitHubAuthState.Phase.Requesting,
                    userCode = null,
                    message = null,
                ))
            }
            val device = gitHubOAuth.requestDeviceCode().getOrElse {
                _state.update {
                    s -> s.copy(gitHub = s.gitHub.copy(
                        phase = GitHubAuthState.Phase.Error,
                        message = it.message ?: "Could not start GitHub sign-in.",
                    ))
                }
                return@launch
            }
            _state.update {
                it.copy(gitHub = it.gitHub.copy(
                    phase = GitHubAuthState.Phase.AwaitingUser,
                    userCode = device.userCode,
                    verificationUri = device.verificationUri,
                    message = null,
                ))
            }
            // All timing is in milliseconds. Elapsed counts only the delays, not the time spent in
            // each poll.
            var interval = device.intervalSeconds * 1000L
            var elapsed = 0L
            var failures = 0
            // Example: a 900-second expiry with a 5-second interval allows up to 180 polls if the
            // server never asks to slow down.
            while (elapsed < device.expiresInSeconds * 1000L) {
                delay(interval)
                elapsed += interval
                when (val poll = gitHubOAuth.poll(device.deviceCode)) {
                    is GitHubOAuth.Poll.Pending -> failures = 0
                    is GitHubOAuth.Poll.SlowDown -> {
                        failures = 0
                        // Each slow-down adds to the wait and is never taken back: a 5-second
                        // interval with a 5-second slow-down becomes 10 seconds for every later
                        // poll.
                        interval += poll.seconds * 1000L
                    }
                    is GitHubOAuth.Poll.Offline -> {
                        // Offline results must come six times in a row to give up; a Pending or
                        // SlowDown result resets the count.
                        if (++failures >= MAX_CONSECUTIVE_OFFLINE_POLLS) {
                            _state.update {
                                it.copy(gitHub = it.gitHub.copy(
                                    phase = GitHubAuthState.Phase.Error,
                                    message = poll.message,
                                ))
                            }
                            return@launch
                        }
                    }
                    is GitHubOAuth.Poll.Authorized -> {
                        finishGitHubLogin(poll.token)
                        return@launch
                    }
                    is GitHubOAuth.Poll.Failed -> {
                        _state.update {
                            it.copy(gitHub = it.gitHub.copy(
                                phase = GitHubAuthState.Phase.Error,
                                message = poll.message,
                            ))
                        }
                        return@launch
                    }
                }
            }
            // Reached only when the loop runs out of time without an authorized, failed or offline
            // end.
            _state.update { it.copy(gitHub = it.gitHub.copy(
                phase = GitHubAuthState.Phase.Error,
                message = "The code expired before you authorised. Try again.",
            )) }
        }
    }

    private suspend fun finishGitHubLogin(token: String) {
        // If the login name cannot be fetched, the token is stored under the fixed username
        // "x-access-token".
        val username = gitHubOAuth.fetchLogin(token).getOrNull() ?: "x-access-token"
        // Stored under the github.com host, which is the same key refreshGitHubAuth and
        // signOutGitHub use.
        git.saveCredentials("github.com", username, token)
        _state.update {
            it.copy(gitHub = it.gitHub.copy(
                phase = GitHubAuthState.Phase.Success,
                username = username,
                userCode = null,
                message = "Signed in as $username.",
            ))
        }
    }

    fun cancelGitHubLogin() {
        gitHubJob?.cancel()
        _state.update {
            // The verification URI is left as it was; only the phase, code and message are reset.
            it.copy(gitHub = it.gitHub.copy(
                phase = GitHubAuthState.Phase.Idle,
                userCode = null,
                message = null,
            ))
        }
    }

    fun signOutGitHub() {
        gitHubJob?.cancel()
        // Removes the stored token as well as resetting state, so later git operations run without
        // it.
        git.forgetCredentials("github.com")
        _state.update {
            it.copy(gitHub = it.gitHub.copy(
                phase = GitHubAuthState.Phase.Idle,
                username = null,
                userCode = null,
                message = null,
            ))
        }
    }

    private fun openExternal(uri: Uri): Boolean =
        runCatching {
            getApplication<Application>().startActivity(
                Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.onFailure { error ->
            _state.update {
                it.copy(gitHub = it.gitHub.copy(
                    phase = GitHubAuthState.Phase.Error,
                    message = "Could not open GitHub: ${error.message}",
                ))
            }
        }.isSuccess

    /**
     * Ends a git operation with an error, clearing isWorking so the UI leaves its busy state.
     */
    private fun failGit(message: String) =
        _state.update { it.copy(error = message, git = it.git.copy(isWorking = false)) }

    // ---- push endpoint -------------------------------------------------------------------

    fun setPushServerEnabled(enabled: Boolean) {
        // Turning off always resets push state to its default, whatever the server was doing.
        if (!enabled) {
            pushServer.stop()
            _state.update { it.copy(push = PushState()) }
            return
        }
        // Each incoming file is opened in its own viewModelScope coroutine launched from the
        // server's callback.
        pushServer.start { incoming ->
            viewModelScope.launch {
                openPushServerFile(incoming)
            }
        }.fold(
            onSuccess = { endpoint ->
                _state.update { it.copy(push = PushState(true, endpoint.url, endpoint.token)) }
            },
            onFailure = {
                _state.update {
                    state -> state.copy(
                        push = PushState(),
                        error = "Could not start the endpoint: ${it.message}",
                    )
                }
            },
        )
    }

    internal fun watchDocument(uri: Uri) {
        watcher?.stopWatching()
        watcher = null
        reloadJob?.cancel()
        val file = uri.takeIf { it.scheme == "file" }?.path?.let(::File) ?: return
        val parent = file.parentFile ?: return
        // Watches the parent directory rather than the file itself, so a file replaced by
        // renaming another file onto its name is seen too.
        val observer = DocumentFileObserver(parent, file, this, uri)
        // The watcher is kept only if watching started without throwing.
        if (runCatching { observer.startWatching() }.isSuccess) watcher = observer
    }

    internal suspend fun reloadInPlace(uri: Uri) {
        // Checked before loading and again after, because the user may switch documents while the
        // load runs; a late result for an old URI is dropped.
        if (_state.value.document?.uri != uri) return
        DocumentLoader.load(getApplication(), uri).onSuccess { document ->
            _state.update {
                // The counter rises on every successful in-place reload, so observers can tell a
                // reload from the first open.
                if (it.document?.uri == uri) it.copy(document = document, liveReloadCount = it.liveReloadCount + 1)
                else it
            }
        }
    }

    override fun onCleared() {
        // The push server and file observer are not tied to viewModelScope, so they are stopped
        // here; the scope's coroutines are cancelled by the framework.
        pushServer.stop()
        watcher?.stopWatching()
        watcher = null
        super.onCleared()
    }

    private companion object {
        /**
         * Caps consecutive Offline poll results during device sign-in before it gives up.
         */
        const val MAX_CONSECUTIVE_OFFLINE_POLLS = 6
        val PROSE_EXT = setOf("md", "markdown", "mdx", "txt", "rst", "adoc")
    }
}
