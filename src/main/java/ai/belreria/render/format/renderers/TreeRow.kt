package ai.belreria.render.format.renderers

import ai.belreria.render.format.data.TreeNode

/** One visible row of a flattened tree: node, nesting depth, path and expanded state. */
internal data class TreeRow(val node: TreeNode, val depth: Int, val path: String, val expanded: Boolean)
