/*
 * Ascending or descending order, as a two-value enum.
 */
package ai.belreria.render.format.renderers

internal enum class SortDirection { ASC, DESC }
