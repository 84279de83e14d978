package ai.belreria.render.format.data

import org.tomlj.Toml
import org.tomlj.TomlArray
import org.tomlj.TomlTable
import java.time.temporal.Temporal

/** TOML, and the Cargo, Poetry, PDM and uv lockfiles written in it, into a [TreeNode] tree through tomlj. */
object TomlParser {

    /** Throws with tomlj's first error and its position, e.g. "… (line 2, column 5)". */
    fun parse(text: String): TreeNode {
        val result = Toml.parse(text)
        result.errors().firstOrNull()?.let { throw IllegalArgumentException(it.toString()) }
        return node("root", result)
    }

    // Tables keep the file's key order; offset and local dates and times all read as DATE.
    private fun node(key: String, value: Any?): TreeNode = when (value) {
        is TomlTable -> TreeNode.Branch(key, value.entrySet().map { node(it.key, it.value) }, isArray = false)
        is TomlArray -> TreeNode.Branch(key, (0 until value.size()).map { node("[$it]", value.get(it)) }, isArray = true)
        is Temporal -> TreeNode.Leaf(key, value.toString(), ValueKind.DATE)
        else -> TreeBuilder.fromAny(key, value)
    }
}
