package ai.belreria.render

/**
 * The local push endpoint: whether it runs, its URL and its token; off and unset by default.
 */
data class PushState(
    val enabled: Boolean = false,
    val url: String? = null,
    val token: String? = null,
)
