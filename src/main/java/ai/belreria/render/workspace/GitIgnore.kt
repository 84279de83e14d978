package ai.belreria.render.workspace

/**
 * `.gitignore` rule set, parsed to regex rules. Patterns follow gitignore semantics:
 * • a rule anchored by leading or interior `/` matches relative to the dir
 *   containing the `.gitignore`; otherwise it matches against any path segment;
 * • `*` `?` match within a single segment (no `/`); `**` crosses segments;
 * • trailing `/` restricts the rule to directories; `!` negates.
 *
 * Evaluated against workspace-relative paths (no leading `/`, `/` separators).
 */
class GitIgnore private constructor(private val rules: List<Rule>) {

    private class Rule(
        val regex: Regex,
        val negated: Boolean,
        val dirOnly: Boolean,
    )

    /**
     * Returns true if [relPath] is ignored by this rule set, false if not ignored,
     * and null if no rules speak to it. Call [IgnoreStack] instead if you want
     * nested-file semantics.
     */
    fun decide(relPath: String, isDir: Boolean): Boolean? {
        /**
         * Null means no rule matched, so a caller can fall back to an outer layer's decision.
         */
        var result: Boolean? = null
        for (rule in rules) {
            if (rule.dirOnly && !isDir) continue
            // Every rule is checked and the last match wins, so a later `!` rule can re-include a
            // path.
            if (rule.regex.matches(relPath)) result = !rule.negated
        }
        return result
    }

    val isEmpty: Boolean get() = rules.isEmpty()

    companion object {
        val EMPTY = GitIgnore(emptyList())

        fun parse(content: String): GitIgnore {
            val rules = content.lineSequence().mapNotNull { raw ->
                var line = raw.trimEnd()
                if (line.isEmpty() || line.startsWith("#")) return@mapNotNull null
                var negated = false
                if (line.startsWith("!")) {
                    negated = true
                    line = line.drop(1)
                }
                // `\` escapes a leading '!' or '#' so the user can literally match
                // those names; we accept either and just strip the backslash.
                if (line.startsWith("\\#") || line.startsWith("\\!")) line = line.drop(1)
                var dirOnly = false
                if (line.endsWith("/")) {
                    dirOnly = true
                    line = line.dropLast(1)
                }
                // A line that was only `/`, `!` or `!/` is empty by now and is dropped.
                if (line.isEmpty()) return@mapNotNull null
                // A pattern is "anchored to the base dir" if it starts with `/` or
                // contains `/` anywhere before its last character.
                val anchored = line.dropLast(1).contains('/') || line.startsWith("/")
                line = line.removePrefix("/")
                val glob = globToRegex(line)
                // Non-anchored patterns may match after any number of leading directories.
                val full = if (anchored) "^" + glob + "$" else "^(?:.*/)?" + glob + "$"
                // A pattern that yields an invalid regex drops only that rule, not the whole file.
                runCatching { Rule(Regex(full), negated, dirOnly) }.getOrNull()
            }.toList()
            return if (rules.isEmpty()) EMPTY else GitIgnore(rules)
        }

        private fun globToRegex(glob: String): String {
            val sb = StringBuilder()
            var i = 0
            while (i < glob.length) {
                when {
                    // "**/" — zero or more full segments (with trailing slash)
                    glob.startsWith("**/", i) -> { sb.append("(?:.*/)?"); i += 3 }
                    // "/**" at end — anything under a directory
                    glob.startsWith("/**", i) && i + 3 == glob.length -> { sb.append("(?:/.*)?"); i += 3 }
                    // "**" — anything, across segments
                    glob.startsWith("**", i) -> { sb.append(".*"); i += 2 }
                    glob[i] == '*' -> { sb.append("[^/]*"); i++ }
                    glob[i] == '?' -> { sb.append("[^/]"); i++ }
                    glob[i] == '[' -> {
                        // char class; copy through up to the next `]`.
                        // If unterminated, treat the '[' as literal.
                        val end = glob.indexOf(']', i + 1)
                        if (end > i) {
                            // The bracket class is copied into the regex, with gitignore's
                            // negation `[!…]` written as regex's `[^…]`.
                            val cls = glob.substring(i, end + 1)
                            sb.append(if (cls.startsWith("[!")) "[^" + cls.drop(2) else cls)
                            i = end + 1
                        } else {
                            sb.append("\\["); i++
                        }
                    }
                    else -> { sb.append(Regex.escape(glob[i].toString())); i++ }
                }
            }
            return sb.toString()
        }
    }
}
