package ai.belreria.render.ui

import ai.belreria.render.ShellViewModel
import ai.belreria.render.workspace.FileRef
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * One-argument bound toggleFavorite; the receiver must be a ShellViewModel or invoke throws
 * ClassCastException.
 */
internal class WorkspaceToggleFavoriteRef(`receiver`: Any) : FunctionReferenceImpl(
    1,
    `receiver`,
    ShellViewModel::class.java,
    "toggleFavorite",
    "toggleFavorite(Lai/belreria/render/workspace/FileRef;)V",
    0,
), Function1<FileRef, Unit> {
  public override operator fun invoke(p0: FileRef) {
    (receiver as ShellViewModel).toggleFavorite(p0)
  }
}
