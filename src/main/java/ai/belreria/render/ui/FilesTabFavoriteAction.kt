package ai.belreria.render.ui

import ai.belreria.render.workspace.FileRef
import ai.belreria.render.workspace.TreeEntry

private class FilesTabFavoriteAction(
    private val entry: TreeEntry,
    private val onToggleFavorite: (FileRef) -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        // Only files can be favorited. A tap on a directory does nothing.
        if (!entry.isDir) {
            onToggleFavorite(FileRef(entry.uri, entry.name))
        }
    }
}
