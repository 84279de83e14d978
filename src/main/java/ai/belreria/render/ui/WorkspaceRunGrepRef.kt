package ai.belreria.render.ui

import ai.belreria.render.ShellViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument bound runGrep; the receiver must be a ShellViewModel or invoke throws.
 */
internal class WorkspaceRunGrepRef(`receiver`: Any) : FunctionReferenceImpl(
    0,
    `receiver`,
    ShellViewModel::class.java,
    "runGrep",
    "runGrep()V",
    0,
), Function0<Unit> {
  public override operator fun invoke() {
    (receiver as ShellViewModel).runGrep()
  }
}
