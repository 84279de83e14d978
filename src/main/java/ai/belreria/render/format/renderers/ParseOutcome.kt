package ai.belreria.render.format.renderers

import ai.belreria.render.format.data.TreeNode

/**
 * Result of building a structured node tree.
 *
 * - [Ok] carries the built tree.
 * - [Failed] carries a human reason shown in the UI when the payload doesn't parse.
 */
internal sealed interface ParseOutcome {
    data class Ok(val root: TreeNode) : ParseOutcome
    /**
     * The message is shown to users, so keep it readable.
     */
    data class Failed(val message: String) : ParseOutcome
}
