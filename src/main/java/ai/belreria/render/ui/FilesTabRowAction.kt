package ai.belreria.render.ui

import ai.belreria.render.TreeRowUi
import ai.belreria.render.workspace.TreeEntry

private class FilesTabRowAction(
    private val entry: TreeEntry,
    private val onToggleDir: (TreeRowUi) -> Unit,
    private val row: TreeRowUi,
    private val onOpenFile: (TreeRowUi) -> Unit,
) : () -> Unit {
    /**
     * The same row goes to either callback. Directories are toggled, and everything else is
     * opened.
     */
    override operator fun invoke() {
        (if (entry.isDir) onToggleDir else onOpenFile)(row)
    }
}
