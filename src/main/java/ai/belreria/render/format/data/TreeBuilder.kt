/*
 * Converts an already decoded graph of maps, lists and single values into the same TreeNode tree
 * that JsonParser builds, choosing the ValueKind from the runtime type.
 */
package ai.belreria.render.format.data

import java.util.Date

/** 从已解析的对象图（Map/List/原子值）构建 [TreeNode] 语义树。 */
object TreeBuilder {

    /**
     * Map keys go through string templates, so a null key becomes "null"; list items get "[i]"
     * keys; a Date becomes an ISO-8601 instant.
     */
    fun fromAny(key: String, value: Any?): TreeNode = when (value) {
        null -> TreeNode.Leaf(key, "null", ValueKind.NULL)
        is Map<*, *> -> TreeNode.Branch(key, value.entries.map { fromAny("${it.key}", it.value) }, isArray = false)
        is List<*> -> TreeNode.Branch(key, value.mapIndexed { i, v -> fromAny("[$i]", v) }, isArray = true)
        is Boolean -> TreeNode.Leaf(key, value.toString(), ValueKind.BOOL)
        is Number -> TreeNode.Leaf(key, trimNumber(value), ValueKind.NUMBER)
        is Date -> TreeNode.Leaf(key, value.toInstant().toString(), ValueKind.DATE)
        else -> TreeNode.Leaf(key, value.toString(), ValueKind.STRING)
    }

    /** 去掉数字文本末尾冗余的 ".0"。 */
    private fun trimNumber(value: Number): String {
        val text = value.toString()
        // 3.0 becomes "3", but 1.0E10 keeps its text because it does not end in ".0".
        return if (text.endsWith(".0")) text.dropLast(2) else text
    }
}
