package ai.belreria.render.workspace

import android.content.Context

/**
 * Layered gitignore evaluator. Layers nest — root rules apply everywhere, and a
 * nested `.gitignore` adds rules whose patterns are anchored at its own directory.
 * Later layers override earlier ones (and within a layer, later rules override).
 */
class IgnoreStack private constructor(
    private val layers: List<Layer>,
) {
    private class Layer(val baseRel: String, val rules: GitIgnore)

    /** `.git` is always ignored, in addition to any `.gitignore` rules. */
    fun isIgnored(relPath: String, isDir: Boolean): Boolean {
        /**
         * `.git` is checked before any rules, at any depth, so no negation can un-ignore it.
         */
        if (relPath == ".git" || relPath.endsWith("/.git")) return true
        var decision = false
        for (layer in layers) {
            val localPath: String = when {
                layer.baseRel.isEmpty() -> relPath
                // The trailing `/` stops base `src` from claiming sibling `src2/...`.
                relPath.startsWith(layer.baseRel + "/") ->
                    relPath.removePrefix(layer.baseRel + "/")
                else -> continue // rules don't apply to this subtree
            }
            // A null decision keeps the outer layer's result, so deeper layers override only where
            // they match.
            layer.rules.decide(localPath, isDir)?.let { decision = it }
        }
        return decision
    }

    /** Push a layer for a directory; returns [this] if it has no rules. */
    fun push(baseRel: String, rules: GitIgnore): IgnoreStack {
        if (rules.isEmpty) return this
        // This builds a new list, so the parent stack stays unchanged and can be reused for
        // sibling directories.
        return IgnoreStack(layers + Layer(baseRel, rules))
    }

    /**
     * The stack for the children of a listed directory at [relPath]: only a plain file named
     * exactly ".gitignore" among its [entries] adds a rule layer at [relPath]; otherwise children
     * inherit this stack unchanged.
     */
    fun withIgnoreFiles(context: Context, entries: List<TreeEntry>, relPath: String): IgnoreStack {
        val ignoreChild = entries.firstOrNull { !it.isDir && it.name == ".gitignore" }
        return ignoreChild?.let { TreeAccess.readSmallText(context, it.uri) }
            ?.let { push(relPath, GitIgnore.parse(it)) }
            ?: this
    }

    companion object {
        val ROOT = IgnoreStack(emptyList())
    }
}
