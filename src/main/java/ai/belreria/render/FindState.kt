package ai.belreria.render

import ai.belreria.render.format.FindRequest

/**
 * Find-in-preview state for the focused tab. `open` tells whether the find field
 * is shown; `activeIndex` is the current match, `total` the number of matches.
 */
data class FindState(
    val open: Boolean = false,
    val query: String = "",
    val activeIndex: Int = 0,
    val total: Int = 0,
) {
    /**
     * Null while the field is closed or the query is empty, so no search is requested.
     */
    val request: FindRequest?
        get() = if (open && query.isNotEmpty()) FindRequest(query, activeIndex) else null
}
