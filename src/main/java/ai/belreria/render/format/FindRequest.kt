package ai.belreria.render.format

/** Find request the host forwards to the active renderer. */
data class FindRequest(val query: String, val activeIndex: Int)
