package ai.belreria.render.ui

import ai.belreria.render.TreeRowUi

private class FilesTabItemsIndexedKey(
    private val key: (Int, TreeRowUi) -> Any,
    private val items: List<TreeRowUi>,
) : (Int) -> Any {
    /**
     * The key is built from both the index and its item. An out-of-range index throws.
     */
    override operator fun invoke(p1: Int) = key(p1, items[p1])
}
