package ai.belreria.render.ui

import ai.belreria.render.ShellViewModel
import ai.belreria.render.TreeRowUi
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * One-argument bound toggleDirectory; equal to another instance only when bound to the same
 * receiver.
 */
internal class WorkspaceToggleDirectoryRef(`receiver`: Any) : FunctionReferenceImpl(
    1,
    `receiver`,
    ShellViewModel::class.java,
    "toggleDirectory",
    "toggleDirectory(Lai/belreria/render/TreeRowUi;)V",
    0,
), Function1<TreeRowUi, Unit> {
  public override operator fun invoke(p0: TreeRowUi) {
    (receiver as ShellViewModel).toggleDirectory(p0)
  }
}
