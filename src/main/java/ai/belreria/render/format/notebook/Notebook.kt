/*
 * Holds a notebook's ordered cells, its language and an optional kernel name.
 */
package ai.belreria.render.format.notebook

data class Notebook(val cells: List<Cell>, val language: String, val kernel: String?)
