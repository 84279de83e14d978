package ai.belreria.render

import ai.belreria.render.data.ReaderSettings
import ai.belreria.render.format.OpenDocument
import ai.belreria.render.workspace.FileRef
import ai.belreria.render.workspace.WorkspaceRoot

/** Everything the UI needs, in one immutable snapshot. */
data class ShellState(
    val loading: Boolean = false,
    val document: OpenDocument? = null,
    val displayName: String = "",
    /** Non-null when opening failed. */
    val error: String? = null,
    val targetLine: Int? = null,
    /** In-document find state. */
    val find: FindState = FindState(),
    /** The opened workspace, or null if none chosen yet. */
    val workspace: WorkspaceRoot? = null,
    /** Flattened directory tree for the current [workspace]. */
    val tree: List<TreeRowUi> = emptyList(),
    /** Whether ignored files are shown. */
    val showIgnored: Boolean = false,
    /** Favorite files. */
    val favorites: List<FileRef> = emptyList(),
    /** Recently opened files. */
    val recents: List<FileRef> = emptyList(),
    /** The workspace text-search (grep) panel state. */
    val grep: GrepState = GrepState(),
    /** Global reader settings. */
    val settings: ReaderSettings = ReaderSettings(),
    /** Git panel state. */
    val git: GitUiState = GitUiState(),
    /** GitHub sign-in state. */
    val gitHub: GitHubAuthState = GitHubAuthState(),
    /** Push flow state. */
    val push: PushState = PushState(),
    /** Bumps each time the open file was reloaded. */
    val liveReloadCount: Int = 0,
)
