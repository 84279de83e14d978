package ai.belreria.render.ui

import ai.belreria.render.TreeRowUi

private class FilesTabItemsIndexedContentType(private val items: List<TreeRowUi>) : (Int) -> Any? {
    /**
     * Indexing still throws for an out-of-range index. Every row reports a null content type.
     */
    override operator fun invoke(index: Int): Any? { items[index]; return null }
}
