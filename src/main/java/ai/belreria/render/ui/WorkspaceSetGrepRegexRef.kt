package ai.belreria.render.ui

import ai.belreria.render.ShellViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound setGrepRegex taking one Boolean; invoke throws unless the receiver is a ShellViewModel.
 */
internal class WorkspaceSetGrepRegexRef(`receiver`: Any) : FunctionReferenceImpl(
    1,
    `receiver`,
    ShellViewModel::class.java,
    "setGrepRegex",
    "setGrepRegex(Z)V",
    0,
), Function1<Boolean, Unit> {
  public override operator fun invoke(p0: Boolean) {
    (receiver as ShellViewModel).setGrepRegex(p0)
  }
}
