package ai.belreria.render.format.renderers

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Wraps a page scroll as a no-argument callback; invoke returns at once and the scroll runs later
 * in scope.
 */
private class LaunchScrollToPage(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val page: Int,
) : () -> Unit {
    override operator fun invoke() {
        scope.launch { listState.scrollToItem(page) }
    }
}
