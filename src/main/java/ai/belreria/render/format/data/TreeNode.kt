package ai.belreria.render.format.data

/**
 * An ordered tree of keyed nodes. A Branch holds child nodes (`isArray` marks an array-like
 * branch); a Leaf holds a scalar value and its kind.
 */
sealed interface TreeNode {
    val key: String

    /**
     * Children keep list order; isArray marks the branch but children still carry keys.
     */
    data class Branch(
        override val key: String,
        val children: List<TreeNode>,
        val isArray: Boolean,
    ) : TreeNode

    data class Leaf(
        override val key: String,
        val value: String,
        val kind: ValueKind,
    ) : TreeNode
}
