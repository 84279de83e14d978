package ai.belreria.render.ui

import ai.belreria.render.GrepState
import androidx.compose.runtime.Composer

internal class WorkspacePaneLambda11(
    private val state: GrepState,
    private val expanded: Boolean,
    private val onSelect: (GrepHit) -> Unit,
    private val onQueryChange: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val onClear: () -> Unit,
    private val onOpen: (AcpVisibleToolCallId) -> Unit,
    private val flags: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Only bit 0 is added to the stored flags, which marks this call as forced so it is not
     * skipped. The incoming p2 is never read.
     */
    override operator fun invoke(p1: Composer?, p2: Int) = workspacePaneContent(state, expanded, onSelect, onQueryChange, onDismiss, onClear, onOpen, p1, flags or 0b1)
}
