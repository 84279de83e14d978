/*
 * Converts notebook JSON text into a Notebook. parse reads the language from metadata and locates
 * the cell list, then passes each object entry to cell, which passes code-cell outputs to output.
 * The private accessors child, string and multiline read keyed children of the TreeNode tree and
 * treat JSON null leaves as absent. Entries of the wrong shape or an unknown type are dropped, and
 * the only error raised here is for a non-object top level.
 */
package ai.belreria.render.format.notebook

import ai.belreria.render.format.data.JsonParser
import ai.belreria.render.format.data.TreeNode
import ai.belreria.render.format.data.ValueKind

/** Parses ipynb JSON into a [Notebook], opportunistically picking the useful outputs. */
public object NotebookParser {

  public fun parse(text: String): Notebook {
    val root =
        JsonParser.parse(text) as? TreeNode.Branch
            ?: error("Not a notebook: top level is not an object")
    val metadata = root.child("metadata") as? TreeNode.Branch
    val languageInfo = metadata?.child("language_info") as? TreeNode.Branch
    val kernelSpec = metadata?.child("kernelspec") as? TreeNode.Branch
    // Falls back from language_info.name to kernelspec.language, then to "python" when both are
    // missing or null.
    val language =
        languageInfo?.string("name") ?: kernelSpec?.string("language") ?: "python"

    // Cells are either top-level "cells" or nested in the first entry of "worksheets".
    val cellsNode =
        (root.child("cells") as? TreeNode.Branch)
            ?: (root.child("worksheets") as? TreeNode.Branch)
                ?.children
                ?.firstOrNull()
                ?.let { it as? TreeNode.Branch }
                ?.child("cells") as? TreeNode.Branch

    // The index is the entry's position in the raw array, counted before filtering, so dropped
    // entries leave gaps: if entry 1 is not an object, the cells keep indices 0 and 2.
    val cells =
        cellsNode?.children?.mapIndexedNotNull { index, node ->
          (node as? TreeNode.Branch)?.let { cell(it, index) }
        }
            ?: emptyList()

    // The display name is null when kernelspec or its display_name is absent.
    return Notebook(cells, language, kernelSpec?.string("display_name"))
  }

  private fun cell(node: TreeNode.Branch, index: Int): Cell? {
    // An empty array under "source" yields "" rather than null, so it does not fall through to
    // "input".
    val source = node.multiline("source") ?: node.multiline("input") ?: ""
    // A cell with a missing or null cell_type returns null and is skipped.
    return when (node.string("cell_type") ?: return null) {
      "markdown", "heading" -> Cell.Markdown(index, source)
      "raw" -> Cell.Raw(index, source)
      "code" -> {
        // A missing, null or non-numeric execution_count gives null, and then prompt_number is
        // tried.
        val execCount =
            node.string("execution_count")?.toIntOrNull()
                ?: node.string("prompt_number")?.toIntOrNull()
        val outputs =
            (node.child("outputs") as? TreeNode.Branch)
                ?.children
                ?.mapNotNull { (it as? TreeNode.Branch)?.let(::output) }
                ?: emptyList()
        Cell.Code(index, source, execCount, outputs)
      }
      else -> null
    }
  }

  private fun output(node: TreeNode.Branch): Output? {
    return when (node.string("output_type") ?: return null) {
      "stream" ->
          Output.Stream(
              text = node.multiline("text") ?: "",
              isError = node.string("name") == "stderr")

      "error",
      "pyerr" -> {
        // Only leaf entries of the traceback array are kept; a missing array gives "".
        val tb =
            (node.child("traceback") as? TreeNode.Branch)
                ?.children
                ?.mapNotNull { (it as? TreeNode.Leaf)?.value }
                ?.joinToString("\n")
                ?: ""
        Output.Error(name = node.string("ename") ?: "", value = node.string("evalue") ?: "", traceback = tb)
      }

      "display_data",
      "execute_result",
      "pyout" -> {
        // When there is no data object, the MIME keys are looked up on the output node itself.
        val data = node.child("data") as? TreeNode.Branch ?: node
        // The first MIME type present wins, in the order png, jpeg, html, plain, so an output
        // carrying both image/png and text/plain becomes only an Image.
        when {
          data.multiline("image/png") != null ->
              Output.Image("image/png", data.multiline("image/png")!!.filterNot(Char::isWhitespace))
          data.multiline("image/jpeg") != null ->
              Output.Image("image/jpeg", data.multiline("image/jpeg")!!.filterNot(Char::isWhitespace))
          data.multiline("text/html") != null -> Output.Html(data.multiline("text/html")!!)
          data.multiline("text/plain") != null -> Output.Text(data.multiline("text/plain")!!)
          else -> null
        }
      }
      else -> null
    }
  }

  // --- generic TreeNode accessors ----------------------------------------------------------

  private fun TreeNode.Branch.child(key: String): TreeNode? = children.firstOrNull { it.key == key }

  /**
   * A JSON null leaf counts as missing, so callers' ?: fallbacks apply to it.
   */
  private fun TreeNode.Branch.string(key: String): String? =
      (child(key) as? TreeNode.Leaf)?.takeIf { it.kind != ValueKind.NULL }?.value

  /**
   * Reads a value that may be stored either as a plain string or as a JSON array of lines (ipynb
   * stores multi-line `source` / `text` fields as an array of strings). Array entries are taken
   * as-is — they already carry their own trailing newlines.
   */
  private fun TreeNode.Branch.multiline(key: String): String? {
    return when (val node = child(key)) {
      null -> null
      is TreeNode.Leaf -> node.takeIf { it.kind != ValueKind.NULL }?.value
      is TreeNode.Branch ->
          node.children.mapNotNull { (it as? TreeNode.Leaf)?.value }.joinToString(separator = "")
    }
  }
}
