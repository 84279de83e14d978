package ai.belreria.render.format.renderers

import ai.belreria.render.format.data.TreeNode

/** Function reference to [TreeDataRenderer.parseYaml]. */
internal class YamlParseRef(private val renderer: TreeDataRenderer) : (String) -> TreeNode {
    /**
     * Parsing goes through the wrapped renderer instance; nothing here catches what parseYaml
     * throws.
     */
    override fun invoke(text: String): TreeNode = renderer.parseYaml(text)
}
