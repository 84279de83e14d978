package ai.belreria.render.data

import android.content.ContentResolver
import android.net.Uri

import java.io.File

/**
 * Resolves the `src` / `href` references inside a rendered document against the
 * document's own URI, so relative images and links work for the right origin
 * (file trees, SAF tree URIs, …).
 */
object UriResolver {

    /**
     * Turn [reference] (as written in the document, possibly relative) into an
     * absolute URI string. [base] is the document's URI; returns null when the
     * reference is blank, a fragment, or cannot be anchored to [base].
     */
    fun resolve(base: Uri?, reference: String): String? {
        if (reference.isBlank() || reference.startsWith("#")) return null
        // Absolute references are returned unchanged, including any query or fragment.
        if (isAbsolute(reference)) return reference
        if (base == null) return null

        // Strip any fragment/query so we can join the path cleanly.
        val cleaned = reference.substringBefore('#').substringBefore('?')

        return when (base.scheme) {
            ContentResolver.SCHEME_FILE -> {
                val basePath = base.path ?: return null
                // The reference is resolved against the document's directory. For example,
                // /sdcard/notes/a.md with "../img/x.png" becomes /sdcard/img/x.png.
                val anchor = File(basePath).parentFile ?: return null
                val target = File(anchor, cleaned)
                // If canonicalisation throws, the joined path is used as is.
                val canonical = runCatching { target.canonicalPath }.getOrDefault(target.path)
                Uri.fromFile(File(canonical)).toString()
            }

            // For document URIs, append the relative path to the directory
            // portion of the encoded document id when present, e.g.
            // content://…/document/primary:Dir%2Fchild.md
            else -> {
                val raw = base.toString()
                // This match is case-sensitive, so a lowercase "%2f" falls through to the branches
                // below. Uri.encode also encodes '/', so "img/a.png" joined to
                // "primary:Dir%2Fchild.md" gives "primary:Dir%2Fimg%2Fa.png". ".." segments are
                // not collapsed here.
                val slash = raw.lastIndexOf("%2F")
                // A document at a storage root has only the root's encoded ':', as in "primary%3Aa.md".
                val colon = raw.lastIndexOf("%3A")
                if (slash >= 0) {
                    raw.substring(0, slash) + "%2F" + Uri.encode(cleaned)
                } else if (colon > raw.lastIndexOf('/')) {
                    raw.substring(0, colon) + "%3A" + Uri.encode(cleaned)
                } else {
                    // Otherwise append to the base's last path segment, keeping the reference's '/'.
                    val idx = raw.lastIndexOf('/')
                    if (idx < 0) null else raw.substring(0, idx) + "/" + Uri.encode(cleaned, "/")
                }
            }
        }
    }

    fun isAbsolute(reference: String): Boolean {
        // Only these prefixes count as absolute. Any other scheme, such as "mailto:", is treated
        // as a relative path.
        return reference.startsWith("http://", ignoreCase = true) ||
            reference.startsWith("https://", ignoreCase = true) ||
            reference.startsWith("data:", ignoreCase = true) ||
            reference.startsWith("content://", ignoreCase = true) ||
            reference.startsWith("file://", ignoreCase = true)
    }
}
