/*
 * Builds display paths from TreeNode keys.
 */
package ai.belreria.render.format.data

/** 当前节点的路径段：下标段和合法标识符原样输出，其余用引号包裹（`config."weird key"`）。 */
fun TreeNode.pathSegment(): String = when {
    key.startsWith("[") -> key
    Regex("[A-Za-z_][A-Za-z0-9_]*").matches(key) -> key
    else -> "\"$key\""
}

/** 父路径 [parent] 下拼接子节点 [node] 的完整路径。 */
fun joinPath(parent: String, node: TreeNode): String = when {
    parent.isEmpty() -> node.pathSegment()
    // Subscripts attach without a dot, so "items" and "[0]" give "items[0]"; children of the root
    // get no leading dot.
    node.key.startsWith("[") -> "$parent${node.key}"
    else -> "$parent.${node.pathSegment()}"
}
