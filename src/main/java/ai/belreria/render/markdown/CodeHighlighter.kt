/*
 * Colours source text by scanning it once from left to right. rulesFor picks one Rules per
 * language, and highlight uses it to try, at each position and in a fixed order, a line comment, a
 * block comment, a quoted string, a number and a word. The first case that matches fixes the
 * token's end and colour, and the scan jumps to that end, so tokens never overlap and text inside
 * a string or comment is never looked at again. Keyword sets are built by merging the
 * space-separated word groups below for each language family.
 */
package ai.belreria.render.markdown

import ai.belreria.render.format.Languages
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString

/**
 * Lexical syntax colouring for code blocks, notebook cells and source files: comments, strings,
 * numbers, keywords and type-like names (capitalised identifiers and annotations). No parsing, so
 * it is fast enough for whole files and never fails on broken code.
 */
object CodeHighlighter {
    /** Token colours; Theme.kt builds it positionally, so the order is fixed. */
    data class Palette(
        val keyword: Color,
        val string: Color,
        val comment: Color,
        val number: Color,
        val type: Color,
    )

    private class Rules(
        val keywords: Set<String>,
        val lineComments: List<String> = listOf("//"),
        val blockComment: Pair<String, String>? = "/*" to "*/",
        val ignoreCase: Boolean = false,
    )

    /**
     * Splits each space-separated group and merges them into one set, so a word listed in several
     * groups, such as "class" in JVM and CPP, is stored once.
     */
    private fun words(vararg groups: String): Set<String> =
        groups.flatMap { it.split(' ') }.toSet()

    private const val C_LIKE = "if else for while do switch case default break continue return goto struct union " +
        "enum typedef const static extern void int long short char float double unsigned signed sizeof " +
        "volatile inline auto register true false"
    private const val JVM = "package import class interface extends implements new this super null public private " +
        "protected final abstract throws throw try catch finally boolean byte var val def object trait " +
        "namespace using override instanceof"
    private const val KOTLIN = "fun when in is as typealias internal open sealed data companion lateinit " +
        "suspend by init constructor where out vararg"
    private const val JS = "import export from function let new this class extends super null undefined try " +
        "catch finally throw typeof instanceof in of async await yield interface type implements public " +
        "private protected readonly as var"
    private const val PYTHON = "def class return if elif else for while in not and or is None True False import " +
        "from as with try except finally raise pass break continue lambda yield global nonlocal assert del " +
        "async await self"
    private const val RUBY = "def end class module if elsif else unless while until for in do return yield " +
        "begin rescue ensure raise nil true false self super require then case when and or not"
    private const val GO = "package import func range go defer chan map interface type var select nil " +
        "fallthrough"
    private const val RUST = "fn let mut impl trait pub use mod crate self Self super match loop in as ref " +
        "move where type unsafe async await dyn"
    private const val CPP = "class namespace template typename public private protected virtual override new " +
        "delete this nullptr using include define ifdef ifndef endif pragma"
    private const val SWIFT = "func let var class protocol extension import guard in repeat nil self init " +
        "deinit throws try catch public private internal"
    private const val SHELL = "if then else elif fi for while do done case esac function return in export local " +
        "echo set end until"
    private const val SQL = "select from where insert into update delete create table drop alter join left " +
        "right inner outer on group by order having limit and or not null as values set primary key index " +
        "distinct union is in like between case when then else end"
    private const val MISC = "function end local if then else elseif for while do return nil true false and or " +
        "not in let fn defmodule defp def module where data type case of import"

    private val hash = listOf("#")
    /**
     * Keys must be lowercase, because rulesFor lowercases what it looks up. Only commas separate
     * names, so "c header" is a single key.
     */
    private val rules: Map<String, Rules> = buildMap {
        // All names in one call share the same Rules instance.
        fun add(names: String, r: Rules) = names.split(',').forEach { put(it, r) }
        add("kotlin,gradle", Rules(words(C_LIKE, JVM, KOTLIN)))
        add("java,scala,groovy,c#,dart", Rules(words(C_LIKE, JVM)))
        add("javascript,typescript,jsx,tsx,svelte,vue", Rules(words(C_LIKE, JS)))
        add("c,c header,c++,c++ header,objective-c,objective-c++,zig,protobuf", Rules(words(C_LIKE, CPP)))
        add("go", Rules(words(C_LIKE, GO)))
        add("rust", Rules(words(C_LIKE, RUST)))
        add("swift", Rules(words(C_LIKE, SWIFT)))
        add("css,scss,sass,less", Rules(emptySet()))
        add("php", Rules(words(C_LIKE, JVM, JS), listOf("//", "#")))
        add("python", Rules(words(PYTHON), hash, null))
        add("ruby", Rules(words(RUBY), hash, null))
        add("shell,fish,powershell,makefile,dockerfile,cmake,perl,r,julia,elixir,nix,terraform,hcl,graphql,yaml,toml",
            Rules(words(SHELL, MISC), hash, null))
        add("gitignore,gitattributes,dockerignore,env,properties,config,editorconfig", Rules(emptySet(), hash, null))
        add("ini", Rules(emptySet(), listOf(";", "#"), null))
        // The keyword set is lowercase and each word is lowercased before lookup, so "SELECT" and
        // "Select" both count as keywords.
        add("sql", Rules(words(SQL), listOf("--"), ignoreCase = true))
        add("lua,haskell", Rules(words(MISC), listOf("--"), null))
        add("clojure,clojurescript,assembly", Rules(words(MISC), listOf(";"), null))
        add("erlang,tex", Rules(words(MISC), listOf("%"), null))
        // Markup gets no line comments, so `//` inside a URL stays plain, and only `<!-- … -->` is
        // coloured.
        add("xml,html", Rules(emptySet(), emptyList(), "<!--" to "-->"))
        add("diff,batch,vimscript", Rules(emptySet(), emptyList(), null))
    }

    /** Unknown or absent language: every keyword set, with C and hash-style comments. */
    private val generic = Rules(
        words(C_LIKE, JVM, KOTLIN, JS, PYTHON, RUST, GO),
        listOf("//", "#"),
    )

    /** [language] may be a display name from [Languages] or a fence tag such as "py" or "kotlin". */
    private fun rulesFor(language: String?): Rules {
        // A null language uses generic. "Kotlin" becomes "kotlin" and hits the map directly. A tag
        // that is not a key is tried as an extension in Languages.byExtension, and that name is
        // lowercased and looked up again; if that also fails, generic is used.
        val key = language?.trim()?.lowercase() ?: return generic
        return rules[key] ?: rules[Languages.byExtension[key]?.lowercase()] ?: generic
    }

    /**
     * The text is appended once and styles are laid over ranges of it. The loop always ends,
     * because every branch leaves end greater than i: end starts at i + 1, and comment ends,
     * string ends and word ends only grow from there.
     */
    fun highlight(code: String, language: String?, palette: Palette): AnnotatedString {
        val rules = rulesFor(language)
        return buildAnnotatedString {
            append(code)
            var i = 0
            while (i < code.length) {
                val c = code[i]
                var end = i + 1
                val block = rules.blockComment
                val color: Color? = when {
                    // A line comment stops before its newline, which the next step leaves plain.
                    // Comment markers are checked before quotes at the same position, but a `//`
                    // inside a string is never reached, because the string branch jumps past it.
                    rules.lineComments.any { code.startsWith(it, i) } -> {
                        end = code.indexOf('\n', i).let { if (it < 0) code.length else it }
                        palette.comment
                    }
                    // With no closing marker, the comment colours everything to the end of the
                    // code.
                    block != null && code.startsWith(block.first, i) -> {
                        val close = code.indexOf(block.second, i + block.first.length)
                        end = if (close < 0) code.length else close + block.second.length
                        palette.comment
                    }
                    c == '"' || c == '\'' || c == '`' -> {
                        // An unclosed one-line quote (an apostrophe, a Rust lifetime) stays plain.
                        end = stringEnd(code, i)
                        if (end > i + 1) palette.string else null
                    }
                    // The guard keeps a digit that continues a word from starting a number. The
                    // loop takes letters as well, so "0x1F" is one number. It takes a dot only
                    // when a digit follows it, so "3.14" is whole while "1..2" stops before the
                    // first dot.
                    c.isDigit() && (i == 0 || !isWordChar(code[i - 1])) -> {
                        while (end < code.length && (isWordChar(code[end]) || code[end] == '.' &&
                                end + 1 < code.length && code[end + 1].isDigit())) end++
                        palette.number
                    }
                    // `&&` binds tighter than `||`, so `@` starts a word only when a letter
                    // follows it. The word keeps its `@`, which means "@Composable" is never a
                    // keyword and falls to the type colour. Keywords win over capitals, so Rust's
                    // "Self" is coloured as a keyword.
                    c.isLetter() || c == '_' || c == '@' && i + 1 < code.length && code[i + 1].isLetter() -> {
                        while (end < code.length && isWordChar(code[end])) end++
                        val word = code.substring(i, end)
                        when {
                            (if (rules.ignoreCase) word.lowercase() else word) in rules.keywords -> palette.keyword
                            c == '@' || c.isUpperCase() -> palette.type
                            else -> null
                        }
                    }
                    else -> null
                }
                // Only coloured tokens get a span; other ranges keep the default style.
                if (color != null) addStyle(SpanStyle(color = color), i, end)
                i = end
            }
        }
    }

    private fun isWordChar(c: Char) = c.isLetterOrDigit() || c == '_'

    /**
     * End (exclusive) of the string starting at [start], or start + 1 when a one-line quote is not
     * closed on its line. Triple quotes and backticks may span lines; a backslash escapes.
     */
    private fun stringEnd(code: String, start: Int): Int {
        val c = code[start]
        // Backticks never open a triple quote, but `"""` and `'''` do, and then only the same
        // three characters close the string.
        val quote = if (c != '`' && code.startsWith("$c$c$c", start)) "$c$c$c" else c.toString()
        var j = start + quote.length
        while (j < code.length) {
            when {
                // Together with the j++ below, this skips the escaped character, so `\"` does not
                // close the string.
                code[j] == '\\' -> j++
                code.startsWith(quote, j) -> return j + quote.length
                // A one-quote string that meets a newline yields start + 1. For example, the
                // apostrophe in "don't" covers one character and stays plain.
                code[j] == '\n' && quote.length == 1 && c != '`' -> return start + 1
            }
            j++
        }
        // At the end of the code, an unclosed one-line quote stays plain, while a triple quote or
        // backtick colours the rest.
        return if (quote.length == 1 && c != '`') start + 1 else code.length
    }
}
