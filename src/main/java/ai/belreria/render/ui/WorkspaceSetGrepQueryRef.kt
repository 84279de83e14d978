package ai.belreria.render.ui

import ai.belreria.render.ShellViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound setGrepQuery taking one String; invoke throws unless the receiver is a ShellViewModel.
 */
internal class WorkspaceSetGrepQueryRef(`receiver`: Any) : FunctionReferenceImpl(
    1,
    `receiver`,
    ShellViewModel::class.java,
    "setGrepQuery",
    "setGrepQuery(Ljava/lang/String;)V",
    0,
), Function1<String, Unit> {
  public override operator fun invoke(p0: String) {
    (receiver as ShellViewModel).setGrepQuery(p0)
  }
}
