/*
 * One list item holding its blocks, with an optional checked state.
 */
package ai.belreria.render.markdown

data class ListEntry(val checked: Boolean?, val children: List<Block>)
