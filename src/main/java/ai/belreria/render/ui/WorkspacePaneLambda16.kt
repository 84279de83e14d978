package ai.belreria.render.ui

import ai.belreria.render.GrepState
import ai.belreria.render.TreeRowUi
import ai.belreria.render.workspace.FileRef
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds every argument so that filesTabContent can be called again with the same values when this
 * group restarts.
 */
internal class WorkspacePaneLambda16(
    private val title: String,
    private val items: List<TreeRowUi>,
    private val busy: Boolean,
    private val grepState: GrepState,
    private val favorites: List<FileRef>,
    private val recents: List<FileRef>,
    private val onSelectTab: (Boolean) -> Unit,
    private val onToggleDir: (TreeRowUi) -> Unit,
    private val onOpenFile: (TreeRowUi) -> Unit,
    private val onToggleFavorite: (FileRef) -> Unit,
    private val onRefresh: () -> Unit,
    private val onClearRecents: () -> Unit,
    private val onClearFavorites: () -> Unit,
    private val onQueryChange: (String) -> Unit,
    private val onSubmit: (GitCommitRowData) -> Unit,
    private val onDismiss: () -> Unit,
    private val onClearLog: () -> Unit,
    private val onOpenRef: (FileRef) -> Unit,
    private val onOpenCommit: (GitCommitRowData) -> Unit,
    private val modifier: Modifier,
    private val flags: Int,
    private val flags1: Int,
    private val flags2: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Three flag words are carried because the parameter list is too long for one. Only the first
     * gets bit 0 forced on, while flags1 and flags2 pass through unchanged. p2 is ignored.
     */
    override operator fun invoke(p1: Composer?, p2: Int) = filesTabContent(title, items, busy, grepState, favorites, recents, onSelectTab, onToggleDir, onOpenFile, onToggleFavorite, onRefresh, onClearRecents, onClearFavorites, onQueryChange, onSubmit, onDismiss, onClearLog, onOpenRef, onOpenCommit, modifier, p1, flags or 0b1, flags1, flags2)
}
