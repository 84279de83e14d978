/*
 * Persists the chosen workspace tree, favorites and recent files in a private preferences file.
 * The workspace is kept as a URI string and a name under two keys. Favorites and recents are JSON
 * arrays of uri/name objects that are read, changed and rewritten whole on each update, with
 * entries matched by URI.
 */
package ai.belreria.render.workspace

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/** Last-selected workspace + favorites + recents, kept in app-local preferences. */
class WorkspaceStore(context: Context) {
    private val prefs = context.getSharedPreferences("workspace", Context.MODE_PRIVATE)

    //  workspace
    fun activeWorkspace(): WorkspaceRoot? =
        prefs.getString(KEY_TREE, null)?.let { WorkspaceRoot(Uri.parse(it), prefs.getString(KEY_NAME, null) ?: "Workspace") }

    fun setActiveWorkspace(root: WorkspaceRoot?) = prefs.edit().apply {
        // Passing null clears both keys, so activeWorkspace then returns null; a stored tree
        // without a name reads back as "Workspace".
        if (root == null) { remove(KEY_TREE); remove(KEY_NAME) }
        else { putString(KEY_TREE, root.treeUri.toString()); putString(KEY_NAME, root.name) }
    }.apply()

    /** Register a tree as the active workspace and persist it. */
    fun openWorkspace(context: Context, treeUri: Uri): WorkspaceRoot {
        // The root name lookup may query a provider, so callers run this on the IO dispatcher.
        val name = TreeAccess.rootName(context, treeUri)
        val root = WorkspaceRoot(treeUri, name)
        setActiveWorkspace(root)
        return root
    }

    //  favorites
    fun favorites(): List<FileRef> = readRefs(KEY_FAVORITES)
    fun toggleFavorite(ref: FileRef): List<FileRef> {
        val cur = favorites()
        // Matching is by URI only, so an entry with the same URI but a different name is still
        // removed; a new ref is appended at the end.
        val next = if (cur.any { it.uri == ref.uri }) cur.filterNot { it.uri == ref.uri } else cur + ref
        writeRefs(KEY_FAVORITES, next); return next
    }

    //  recents (bounded, MRU)
    fun recents(): List<FileRef> = readRefs(KEY_RECENTS)
    fun pushRecent(ref: FileRef): List<FileRef> {
        // With recents [A, B, C], pushing B gives [B, A, C]; at 25 entries, a new ref drops the
        // last one.
        val next = (listOf(ref) + recents().filterNot { it.uri == ref.uri }).take(MAX_RECENTS)
        writeRefs(KEY_RECENTS, next); return next
    }

    /**
     * Any parse failure, such as bad JSON or a missing uri or name, yields an empty list;
     * non-object elements are skipped one by one.
     */
    private fun readRefs(key: String): List<FileRef> = runCatching {
        val arr = JSONArray(prefs.getString(key, "[]"))
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            FileRef(Uri.parse(o.getString("uri")), o.getString("name"))
        }
    }.getOrDefault(emptyList())

    private fun writeRefs(key: String, refs: List<FileRef>) {
        val arr = JSONArray(); refs.forEach { arr.put(JSONObject().put("uri", it.uri.toString()).put("name", it.name)) }
        prefs.edit().putString(key, arr.toString()).apply()
    }

    private companion object {
        const val KEY_TREE = "tree_uri"
        const val KEY_NAME = "tree_name"
        const val KEY_FAVORITES = "favorites"
        const val KEY_RECENTS = "recents"
        const val MAX_RECENTS = 25
    }
}
