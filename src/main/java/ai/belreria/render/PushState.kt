package ai.belreria.render

/**
 * Push-notification settings; every field defaults to disabled / unset.
 */
data class PushState(
    val enabled: Boolean = false,
    val url: String? = null,
    val token: String? = null,
)
