package ai.belreria.render.format.renderers

import ai.belreria.render.format.data.TomlParser
import ai.belreria.render.format.data.TreeNode

/** Function reference to [TomlParser.parse]. */
internal class TomlParseRef(private val parser: TomlParser) : (String) -> TreeNode {
    /**
     * Every call goes to the parser given at construction; exceptions from parse reach the caller
     * uncaught.
     */
    override fun invoke(text: String): TreeNode = parser.parse(text)
}
