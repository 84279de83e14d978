/*
 * Folds grep events into the view model's state through atomic update calls. Hits accumulate; Done
 * and Error both end the run by clearing running, Done recording scan totals and Error the
 * message.
 */
package ai.belreria.render

import ai.belreria.render.workspace.GrepEvent

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Flow collector that applies each grep event to the grep state. */
internal class GrepCollector(
    private val model: ShellViewModel,
) : FlowCollector<GrepEvent> {
    override suspend fun emit(value: GrepEvent) {
        when (value) {
            is GrepEvent.Hit -> model._state.update {
                // Each hit is appended at the end, so the list keeps arrival order.
                it.copy(grep = it.grep.copy(hits = it.grep.hits + value.hit))
            }
            is GrepEvent.Done -> model._state.update {
                it.copy(
                    grep = it.grep.copy(
                        running = false,
                        filesScanned = value.filesScanned,
                        capped = value.capped,
                    ),
                )
            }
            is GrepEvent.Error -> model._state.update {
                it.copy(grep = it.grep.copy(running = false, error = value.message))
            }
        }
    }
}
