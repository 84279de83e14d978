package ai.belreria.render.ui

import ai.belreria.render.ShellViewModel
import android.net.Uri
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound isFavorite; invoke throws ClassCastException unless the receiver is a ShellViewModel.
 */
internal class WorkspaceIsFavoriteRef(`receiver`: Any) : FunctionReferenceImpl(
    1,
    `receiver`,
    ShellViewModel::class.java,
    "isFavorite",
    "isFavorite(Landroid/net/Uri;)Z",
    0,
), Function1<Uri, Boolean> {
  public override operator fun invoke(p0: Uri): Boolean = (receiver as ShellViewModel).isFavorite(p0)
}
