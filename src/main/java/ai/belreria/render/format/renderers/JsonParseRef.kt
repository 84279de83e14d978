package ai.belreria.render.format.renderers

import ai.belreria.render.format.data.JsonParser
import ai.belreria.render.format.data.TreeNode

/** Function reference to [JsonParser.parse]. */
internal class JsonParseRef(private val parser: JsonParser) : (String) -> TreeNode {
    /**
     * Every call goes to the parser given at construction; exceptions from parse reach the caller
     * uncaught.
     */
    override fun invoke(text: String): TreeNode = parser.parse(text)
}
