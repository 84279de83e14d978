package ai.belreria.render.format.renderers

import ai.belreria.render.format.data.TomlParser
import ai.belreria.render.format.data.TreeNode

/** Function reference to [TomlParser.parse]. */
internal class TomlParseRef2(private val parser: TomlParser) : (String) -> TreeNode {
    /**
     * Delegates unchanged to the held parser; any exception from parse propagates to the caller.
     */
    override fun invoke(text: String): TreeNode = parser.parse(text)
}
