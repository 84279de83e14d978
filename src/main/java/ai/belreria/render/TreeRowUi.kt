package ai.belreria.render

import ai.belreria.render.workspace.TreeEntry

/**
 * One file-tree row: the [entry] shown at [depth], identified by its
 * workspace-relative [relPath].
 */
data class TreeRowUi(
  val entry: TreeEntry,
  val depth: Int,
  val relPath: String,
  val expanded: Boolean,
  val ignored: Boolean,
  val loading: Boolean,
)
