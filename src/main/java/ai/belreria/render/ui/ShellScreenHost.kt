package ai.belreria.render.ui

import ai.belreria.render.ShellState
import ai.belreria.render.ShellViewModel
import ai.belreria.render.data.UriResolver
import ai.belreria.render.format.FindRequest
import ai.belreria.render.format.RendererHost

/**
 * The bridge from Shell state to the renderer contract.
 *
 * Find and target-line callbacks go to the ViewModel, links go to the UI's
 * link router, and relative references resolve against the open document's
 * URI. The state-backed values are captured when the host is created.
 */
internal class ShellScreenHost(
    private val state: ShellState,
    private val viewModel: ShellViewModel,
    private val onFollowLink: (String) -> Unit,
) : RendererHost {

    override val find: FindRequest? = state.find.request
    override val targetLine: Int? = state.targetLine

    override fun onFindResults(total: Int) = viewModel.onFindResults(total)
    override fun onTargetLineConsumed() = viewModel.onTargetLineConsumed()

    /**
     * Unlike the captured values, resolveRelative reads state.document on each call; with no open
     * document the resolver gets a null base URI.
     */
    override fun onLink(target: String) = onFollowLink(target)

    // Falls back to the reference as given when it can't be resolved.
    override fun resolveRelative(ref: String): String =
        UriResolver.resolve(state.document?.uri, ref) ?: ref

    /**
     * Taken from settings at construction, so a changed reading width needs a new host.
     */
    override val readingWidthDp: Int = state.settings.readingWidthDp
}
