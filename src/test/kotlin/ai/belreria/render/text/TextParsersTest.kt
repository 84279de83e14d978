/*
 * Calls the TOML, CSV and notebook parsers and the code highlighter directly on small inline
 * sources, then compares the trees, tables, cells or span colours with expected values. No
 * activity is launched.
 */
package ai.belreria.render.text

import ai.belreria.render.format.data.CsvParser
import ai.belreria.render.format.data.TomlParser
import ai.belreria.render.format.data.TreeNode
import ai.belreria.render.format.data.ValueKind
import ai.belreria.render.format.notebook.Cell
import ai.belreria.render.format.notebook.NotebookParser
import ai.belreria.render.format.notebook.Output
import ai.belreria.render.markdown.CodeHighlighter
import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the text renderers rest on: TOML trees, CSV quoting, notebook outputs, highlighter tokens. */
@RunWith(RobolectricTestRunner::class)
class TextParsersTest {

    @Test
    fun tomlKeepsOrderAndKindsAndReportsErrorsWithPosition() {
        // Plain values, a table, an inline array and two [[bin]] headers cover the shapes the tree
        // must build.
        val root = TomlParser.parse(
            """
            title = "t"
            stamp = 1979-05-27T07:32:00Z
            day = 1979-05-27
            ratio = 0.5
            on = true
            [server]
            ports = [80, 443]
            [[bin]]
            name = "a"
            [[bin]]
            name = "b"
            """.trimIndent(),
        ) as TreeNode.Branch
        assertEquals("root", root.key)
        // Keys keep source order; server and bin come after the plain keys because their headers
        // come last.
        assertEquals(listOf("title", "stamp", "day", "ratio", "on", "server", "bin"), root.children.map { it.key })
        // Both the offset date-time and the local date are DATE, and the float is a NUMBER.
        assertEquals(
            listOf(ValueKind.STRING, ValueKind.DATE, ValueKind.DATE, ValueKind.NUMBER, ValueKind.BOOL),
            root.children.take(5).map { (it as TreeNode.Leaf).kind },
        )
        // The server table's single child is the ports array, whose leaves hold their values as
        // text.
        val ports = (root.children[5] as TreeNode.Branch).children.single() as TreeNode.Branch
        assertEquals(listOf("80", "443"), ports.children.map { (it as TreeNode.Leaf).value })
        val bins = root.children[6] as TreeNode.Branch
        // Repeating [[bin]] appends to one array branch rather than making two keys.
        assertTrue(bins.isArray)
        assertEquals(TreeNode.Leaf("name", "b", ValueKind.STRING), (bins.children[1] as TreeNode.Branch).children.single())

        // Redefining a key throws, and the message names the line of the second definition.
        val duplicate = assertThrows(IllegalArgumentException::class.java) { TomlParser.parse("a = 1\na = 2\n") }
        assertTrue(duplicate.message!!, duplicate.message!!.contains("line 2"))
        // An array left open at the end of input also throws.
        assertThrows(IllegalArgumentException::class.java) { TomlParser.parse("x = [1,\n") }
    }

    @Test
    fun csvQuotingDelimitersAndBlankLines() {
        // The semicolon is sniffed from the data. Quoted fields keep a delimiter, doubled quotes
        // and a line break, text after a closing quote is appended to give abc, and the blank line
        // adds no row.
        val t = CsvParser.parse("a;b;c\r\n\"x;1\";\"say \"\"hi\"\"\";\"two\nlines\"\r\n\"ab\"c;;\n\n")
        assertEquals(';', t.delimiter)
        assertEquals(listOf("a", "b", "c"), t.header)
        assertEquals(listOf(listOf("x;1", "say \"hi\"", "two\nlines"), listOf("abc", "", "")), t.rows)
        // A forced delimiter wins over sniffing; a quote inside a field stays literal.
        val tsv = CsvParser.parse("k,v\tw\nx\"y\t\"1\t2\"", forcedDelimiter = '\t')
        assertEquals(listOf("k,v", "w"), tsv.header)
        // The tab inside quotes stays part of the field.
        assertEquals(listOf(listOf("x\"y", "1\t2")), tsv.rows)
    }

    @Test
    fun notebookOutputsOldAndNewFormats() {
        // The old layout uses worksheets, input and prompt_number in place of source and
        // execution_count, and pyout and pyerr outputs carry their MIME keys at top level.
        val nb = NotebookParser.parse(
            """{"metadata": {"kernelspec": {"language": "julia", "display_name": "Julia"}},
            "worksheets": [{"cells": [
              {"cell_type": "heading", "source": "T"},
              {"cell_type": "widget"},
              {"cell_type": "code", "input": ["x\n", "y"], "prompt_number": 2, "outputs": [
                {"output_type": "stream", "name": "stderr", "text": "warn"},
                {"output_type": "pyout", "text/plain": "p", "text/html": "<b>h</b>"},
                {"output_type": "display_data", "data": {"image/png": "iVBO\nRw==", "text/plain": "img"}},
                {"output_type": "pyerr", "ename": "E", "evalue": "v", "traceback": ["l1", "l2"]},
                {"output_type": "clear_output"}]}]}]}""",
        )
        assertEquals("julia", nb.language)
        assertEquals("Julia", nb.kernel)
        // The heading cell becomes Markdown. The widget cell is dropped but still counted, so the
        // code cell keeps index 2. The stderr stream is an error, HTML wins over plain text,
        // newlines leave the base64, the traceback is joined by newlines, and clear_output adds
        // nothing.
        assertEquals(
            listOf(
                Cell.Markdown(0, "T"),
                Cell.Code(
                    2, "x\ny", 2,
                    listOf(
                        Output.Stream("warn", isError = true),
                        Output.Html("<b>h</b>"),
                        Output.Image("image/png", "iVBORw=="),
                        Output.Error("E", "v", "l1\nl2"),
                    ),
                ),
            ),
            nb.cells,
        )
        // JSON that is not an object throws.
        assertThrows(IllegalStateException::class.java) { NotebookParser.parse("42") }
    }

    @Test
    fun highlighterTokensPerLanguage() {
        // Five distinct colours make each token's colour show which palette slot it took.
        val p = CodeHighlighter.Palette(Color.Red, Color.Green, Color.Gray, Color.Blue, Color.Cyan)
        fun colorAt(code: String, language: String?, token: String): Color? {
            val at = code.indexOf(token)
            // The last span covering the token's first character decides, and null means plain
            // text.
            return CodeHighlighter.highlight(code, language, p).spanStyles
                .lastOrNull { it.start <= at && at < it.end }?.item?.color
        }
        val kt = "val s = \"a\\\"b\" /* c\nd */ 0x1F x1 @Ann Foo"
        // The escaped quote keeps b" inside the string, and the block comment runs onto the next
        // line. x1 is an identifier rather than a number, and both the annotation and the
        // capitalised name take the fifth colour.
        assertEquals(
            listOf(Color.Red, Color.Green, Color.Gray, Color.Blue, null, Color.Cyan, Color.Cyan),
            listOf("val", "b\"", "d */", "0x1F", "x1 ", "@Ann", "Foo").map { colorAt(kt, "Kotlin", it) },
        )
        // Fence tags map through the extensions; triple quotes span lines.
        val py = "'''doc\nmore''' # c // d"
        // A string in triple quotes spans the line break, and "//" after "#" belongs to the
        // comment.
        assertEquals(listOf(Color.Green, Color.Gray), listOf("more", "# c").map { colorAt(py, "py", it) })
        // An unclosed quote (an apostrophe) stays plain.
        assertEquals(listOf(Color.Red, null), listOf("echo", "'t").map { colorAt("echo don't", "Shell", it) })
        // SQL keywords are coloured, and -- starts a comment.
        assertEquals(listOf(Color.Red, Color.Gray), listOf("FROM", "-- c").map { colorAt("SELECT x FROM t -- c", "SQL", it) })
        // Without a language both comment styles count.
        assertEquals(listOf(Color.Gray, Color.Gray), listOf("# a", "// b").map { colorAt("# a\n// b", null, it) })
    }
}
