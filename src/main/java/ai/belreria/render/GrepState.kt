/*
 * Holds one text search's state as an immutable value: query, regex flag, running flag, hits
 * found, files scanned and any error.
 */
package ai.belreria.render

import ai.belreria.render.workspace.GrepHit

/**
 * The defaults describe an idle search with no query, hits or error.
 */
data class GrepState(
    val query: String = "",
    val useRegex: Boolean = false,
    val running: Boolean = false,
    val hits: List<GrepHit> = emptyList(),
    val filesScanned: Int = 0,
    val capped: Boolean = false,
    val error: String? = null,
)
