/*
 * Defines the closed set of inline nodes that paragraph text becomes. Container variants nest
 * child lists, leaf variants hold raw strings, and SoftBreak and HardBreak are singletons.
 */
package ai.belreria.render.markdown

sealed interface Inline {
    data class Text(val text: String) : Inline
    data class Emphasis(val children: List<Inline>) : Inline
    data class Strong(val children: List<Inline>) : Inline
    data class Strike(val children: List<Inline>) : Inline
    data class Code(val text: String) : Inline
    /**
     * Link nests formatted children, while Image keeps its alt as one flat string.
     */
    data class Link(val destination: String, val children: List<Inline>) : Inline
    data class Image(val destination: String, val alt: String) : Inline
    data class Math(val tex: String) : Inline
    data class WikiLink(val target: String, val label: String) : Inline
    data class FootnoteRef(val label: String, val index: Int) : Inline
    data object SoftBreak : Inline
    data object HardBreak : Inline
}

/** The inlines' text without markup, as headings and alt texts read. */
val List<Inline>.plainText: String get() = MarkdownParser.plainTextOf(this)
