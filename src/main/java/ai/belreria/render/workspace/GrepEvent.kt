/*
 * Sealed set of grep search events: one matching hit, a completion summary with counts, or an
 * error message.
 */
package ai.belreria.render.workspace

sealed interface GrepEvent {
    data class Hit(val hit: GrepHit) : GrepEvent
    data class Done(val filesScanned: Int, val hits: Int, val capped: Boolean) : GrepEvent
    data class Error(val message: String) : GrepEvent
}
