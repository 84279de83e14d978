package ai.belreria.render.ui

import androidx.compose.runtime.Composer

internal class WorkspacePaneLambda8(
    private val items: List<GitCommitRowData>,
    private val busy: Boolean,
    private val expanded: Boolean,
    private val onOpenCommit: (GitCommitRowData) -> Unit,
    private val onCopyHash: (GitCommitRowData) -> Unit,
    private val onCheckout: (GitCommitRowData) -> Unit,
    private val onRevert: (GitCommitRowData) -> Unit,
    private val onRefresh: () -> Unit,
    private val onDismiss: () -> Unit,
    private val flags: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Bit 0 is forced on in the stored flags so the call is not skipped. The incoming p2 is
     * unused, and all captured values are passed as they are.
     */
    override operator fun invoke(p1: Composer?, p2: Int) = gitLogTabContent(items, busy, expanded, onOpenCommit, onCopyHash, onCheckout, onRevert, onRefresh, onDismiss, p1, flags or 0b1)
}
