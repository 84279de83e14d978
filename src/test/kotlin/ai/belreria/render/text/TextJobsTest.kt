/*
 * Launches MainActivity with ACTION_VIEW intents for temporary files or a registered content URI,
 * then checks how each text format is shown. The formats are highlighted code, data trees, CSV
 * tables, notebooks, logs and plain text, plus scrolling to a target line. open builds the intent,
 * runs the check inside the scenario and closes it afterwards. waitText polls the semantics tree,
 * colorOf reads span colours from the shown text, and find drives the find bar and waits for its
 * counter.
 */
package ai.belreria.render.text

import ai.belreria.render.MainActivity
import ai.belreria.render.ShellViewModel
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.webkit.WebView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver

/** Issue 5's jobs, each opening real files by ACTION_VIEW in MainActivity. */
@RunWith(RobolectricTestRunner::class)
class TextJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Writes the text anew on each call, replacing any earlier file of the same name.
     */
    private fun file(name: String, text: String) = File(tmp.root, name).apply { writeText(text) }

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    private fun open(file: File, check: (ActivityScenario<MainActivity>) -> Unit) = open(Uri.fromFile(file), check)

    /**
     * use closes the scenario once check returns or throws, so one activity never carries into the
     * next check.
     */
    private fun open(uri: Uri, check: (ActivityScenario<MainActivity>) -> Unit) {
        val intent = Intent(Intent.ACTION_VIEW, uri).setClass(ctx, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use(check)
    }

    /**
     * With substring set the text may sit inside a longer node; the wait passes as soon as at
     * least one node matches.
     */
    private fun waitText(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Gives the top edge in root coordinates for comparing vertical order; the substring must
     * match exactly one node, or fetchSemanticsNode fails.
     */
    private fun top(text: String) = rule.onNodeWithText(text, substring = true).fetchSemanticsNode().boundsInRoot.top

    /** Opens the find bar, types [query] and waits for the bar's "1/N". */
    private fun find(query: String, total: Int) {
        rule.onNodeWithContentDescription("Find").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(query)
        waitText("1/$total")
    }

    /** Colour of the span covering the first [word] in the shown line containing it. */
    private fun colorOf(word: String, line: String = word): Color? {
        // A node can hold several texts, so the first one containing the word is used.
        val text = rule.onNodeWithText(line, substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first { it.text.contains(word) }
        val at = text.text.indexOf(word)
        // Of the spans covering the word's first character, the last in the list wins; null means
        // the word is uncoloured.
        return text.spanStyles.lastOrNull { it.start <= at && at < it.end }?.item?.color
    }

    @Test
    fun job1_codeFilesShowNumberedHighlightedLinesAndWrap() {
        val line = "fun greet(name: String) = \"Hi \" + name.repeat(42)"
        open(file("Greet.kt", "package demo\r\n/* greets\r\n all */\r\n$line\r\n")) {
            // Four CRLF-ended lines plus the empty line after the last break give "5 lines"; the
            // block comment opens on one line and closes on the next.
            waitText("Kotlin · 5 lines")
            // Only the whole-document pass sees the comment across lines; CRLF must not shift it.
            rule.waitUntil(10_000) { colorOf("all") != null }
            rule.onNodeWithText(line).assertIsDisplayed()
            // Line number of the comment's second line in the gutter.
            rule.onNodeWithText("3").assertIsDisplayed()
            val colors = listOf("fun", "\"Hi \"", "42", "String").map { colorOf(it, line) } + colorOf("all")
            // Keyword, string, number, type and comment each get a colour, and the five must all
            // differ.
            assertTrue(colors.toSet().size == 5 && null !in colors)
            // A plain identifier stays uncoloured.
            assertNull(colorOf("greet(", line))
            // Wrap starts unselected, and the click selects it.
            rule.onNodeWithText("Wrap").assertIsNotSelected().performClick()
            rule.onNodeWithText("Wrap").assertIsSelected()
            // "greet" occurs in "greets" and in the function name, so the counter reads 1/2.
            find("greet", 2)
        }
        open(file("calc.py", "def f(x):  # add\n    return x // 2\n")) {
            waitText("Python · 3 lines")
            assertNotEquals(colorOf("def", "def f"), colorOf("# add", "def f"))
            // Floor division is no comment in Python.
            assertTrue(colorOf("2", "return x") != null && colorOf("//", "return x") == null)
        }
    }

    @Test
    fun job2_dataFilesShowCollapsibleTreesOrTheParseError() {
        open(file("a.json", """{"name": "demo", "tags": ["x", "y"], "n": 3}""")) {
            // String values are shown in quotes.
            waitText("\"demo\"")
            // An array shows its element count, here [2] for tags.
            rule.onNodeWithText("[2]").assertIsDisplayed()
            rule.onNodeWithText("\"y\"").assertIsDisplayed()
            rule.onNodeWithText("tags").performClick()
            // Tapping the key collapses tags, so its elements leave the tree.
            rule.waitUntil(5_000) { rule.onAllNodesWithText("\"y\"").fetchSemanticsNodes().isEmpty() }
            find("demo", 1)
        }
        open(file("b.yaml", "title: Doc\nitems:\n  - 1\n  - true\n")) {
            // YAML strings are quoted as JSON ones are, while the boolean stays bare.
            waitText("\"Doc\"")
            rule.onNodeWithText("true").assertIsDisplayed()
        }
        open(file("c.toml", "[package]\nname = \"app\"\nreleased = 2024-01-02\n")) {
            waitText("\"app\"")
            // A TOML local date is shown as written, without quotes.
            rule.onNodeWithText("2024-01-02").assertIsDisplayed()
            // The package table shows its two entries as {2}.
            rule.onNodeWithText("{2}").assertIsDisplayed()
        }
        open(file("Cargo.lock", "version = 3\n\n[[package]]\nname = \"serde\"\nversion = \"1.0.0\"\n")) {
            // [[package]] makes an array holding one table, hence [1].
            waitText("[1]")
            rule.onNodeWithText("version").assertIsDisplayed()
        }
        // A JSON lockfile is known by its type alone and still reads as JSON.
        val lock = Uri.parse("content://json.test/flake.lock")
        // The provider only answers getType; its other methods return null or zero.
        ShadowContentResolver.registerProviderInternal("json.test", object : ContentProvider() {
            override fun onCreate() = true
            override fun getType(uri: Uri) = "application/json"
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
            override fun insert(uri: Uri, values: ContentValues?) = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        // The bytes come from the shadow resolver's supplier, not from the provider.
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(lock) { """{"nodes": {"root": {}}, "version": 7}""".byteInputStream() }
        open(lock) {
            waitText("version")
            rule.onNodeWithText("7").assertIsDisplayed()
        }
        open(file("bad.toml", "a = = 1\n")) {
            // The parse error names the format and the line, and the raw source stays visible
            // beneath it.
            waitText("Not valid TOML: ", substring = true)
            rule.onNodeWithText("line 1", substring = true).assertIsDisplayed()
            rule.onNodeWithText("a = = 1").assertIsDisplayed()
        }
    }

    @Test
    fun job3_csvAndTsvShowTablesThatSortAndFind() {
        // CRLF row ends, a quoted comma, a quoted line break and doubled quotes all appear in one
        // file.
        val csv = "name,city,score\r\n\"Smith, Ann\",\"New\nYork\",7\r\nBob,\"Paris \"\"FR\"\"\",10\r\nCy,Oslo,9\r\n"
        open(file("people.csv", csv)) {
            // The header is not counted, so three data rows remain.
            waitText("3 rows × 3 columns")
            rule.onNodeWithText("Smith, Ann").assertIsDisplayed()
            rule.onNodeWithText("Paris \"FR\"").assertIsDisplayed()
            // Before sorting, rows keep file order.
            assertTrue(top("Bob") < top("Cy"))
            rule.onNodeWithText("score").performClick()
            rule.waitUntil(5_000) { rule.onAllNodesWithText("score ▲").fetchSemanticsNodes().isNotEmpty() }
            // Scores sort as numbers: 7, 9 and 10 put Smith, Cy and Bob in that order, where text
            // order would put "10" first.
            assertTrue(top("Cy") < top("Bob") && top("Smith, Ann") < top("Cy"))
            find("o", 3)
        }
        // Sniffing would split the header on its comma; a .tsv splits on tabs only.
        open(file("t.tsv", "a,b\tc\n\"x, y\"\tz\n")) {
            // The tab splits "a,b" from "c", leaving one data row under a two-column header.
            waitText("1 rows × 2 columns")
            rule.onNodeWithText("a,b").assertIsDisplayed()
            rule.onNodeWithText("x, y").assertIsDisplayed()
        }
    }

    @Test
    fun job4_notebookShowsCellsAndOutputsInOrder() {
        // Base64 image payload for the display_data output.
        val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
        val nb = """{"metadata": {"language_info": {"name": "python"}}, "cells": [
          {"cell_type": "markdown", "source": ["# Results\n", "Some *text*"]},
          {"cell_type": "code", "execution_count": 3, "source": "print('hi')", "outputs": [
            {"output_type": "stream", "name": "stdout", "text": ["\u001b[31mred\u001b[0m plain\n"]},
            {"output_type": "execute_result", "data": {"text/plain": "42"}},
            {"output_type": "display_data", "data": {"image/png": "$png"}},
            {"output_type": "execute_result", "data": {"text/html": "<table><tr><td>7</td></tr></table>"}}]}]}"""
        open(file("n.ipynb", nb)) { scenario ->
            waitText("Results")
            // The execution count is shown as [3].
            waitText("[3]")
            val red = rule.onNodeWithText("red plain", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].first()
            // The ANSI sequence is removed from the text, and the span starting at its first
            // character carries the colour for code 31.
            assertEquals(Color(0xFFCC3333), red.spanStyles.first { it.start == 0 }.item.color)
            rule.onNodeWithContentDescription("Cell output image").assertExists()
            // Cells and their outputs appear from top to bottom in source order.
            assertTrue(top("Results") < top("print('hi')") && top("print('hi')") < top("red plain") && top("red plain") < top("42"))
            scenario.onActivity { activity ->
                val webs = ArrayList<WebView>()
                fun walk(v: android.view.View) {
                    if (v is WebView) webs.add(v)
                    if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
                }
                walk(activity.window.decorView)
                // HTML output is loaded into a WebView, and the shadow records the last data
                // passed to loadDataWithBaseURL.
                assertTrue(webs.any { shadowOf(it).lastLoadDataWithBaseURL?.data?.contains("<td>7</td>") == true })
            }
            find("hi", 1)
        }
    }

    /**
     * Native graphics are needed for the pixel check at the end, which draws the real view tree
     * into a bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun job5_logLevelsAreColouredAndTextStaysPlain() {
        open(file("app.log", "INFO start\nWARN slow disk\nERROR boom\n")) {
            waitText("Log · 4 lines")
            // The WARN line gets exactly this colour.
            assertEquals(Color(0xFFB26A00), colorOf("WARN slow disk"))
            assertTrue(colorOf("ERROR boom") != null && colorOf("INFO start") == null)
            // Find ignores case: INFO, slow, ERROR and two in boom make five matches of "o".
            find("o", 5)
        }
        open(file("notes.txt", "first line\nsecond line\n")) {
            waitText("Text · 3 lines")
            assertNull(colorOf("second line"))
            // "LINE" matches "line" in both lines, again ignoring case.
            find("LINE", 2)
        }
        // Unwrapped, the active match's white fill scrolls along with its long line.
        open(file("wide.txt", "x".repeat(300) + " needle")) { scenario ->
            waitText("Text · 1 lines")
            // 300 x's with no trailing newline make a single line, and needle occurs once in it.
            find("needle", 1)
            val y = rule.onNodeWithText("x needle", substring = true).fetchSemanticsNode().boundsInRoot.center.y
            // Ten right-to-left swipes across the match's row scroll the unwrapped line sideways.
            repeat(10) { rule.onRoot().performTouchInput { swipe(Offset(right - 10, y), Offset(left + 10, y)) } }
            rule.waitForIdle()
            scenario.onActivity {
                val root = it.window.decorView
                val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).apply { root.draw(Canvas(this)) }
                // Some pixel on the match's row must be pure white, the fill of the active match.
                assertTrue((0 until shot.width).any { x -> shot.getPixel(x, y.toInt()) == Color.White.toArgb() })
            }
        }
    }

    /** A grep hit opens its file with a target line: the view scrolls there, in text and notebooks. */
    @Test
    fun job6_targetLineScrollsToItsLine() {
        // Calls ShellViewModel.open directly with targetLine instead of launching a new intent.
        fun openAt(scenario: ActivityScenario<MainActivity>, file: File, line: Int) = scenario.onActivity {
            ViewModelProvider(it)[ShellViewModel::class.java].open(Uri.fromFile(file), false, targetLine = line)
        }
        // With no trailing newline the file holds exactly 400 lines, "row 1" to "row 400".
        val txt = file("long.txt", (1..400).joinToString("\n") { "row $it" })
        open(txt) { scenario ->
            waitText("row 1")
            openAt(scenario, txt, 300)
            rule.waitUntil(10_000) { rule.onAllNodesWithText("row 300").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("row 300").assertIsDisplayed()
        }
        // Ten code cells of 20 lines each; line 95 lies in the fifth cell.
        val cells = (1..10).joinToString(",") { c ->
            """{"cell_type": "code", "source": "${(1..20).joinToString("\\n") { "cell${c}_$it = $it" }}", "outputs": []}"""
        }
        val nb = file("many.ipynb", """{"cells": [$cells]}""")
        open(nb) { scenario ->
            waitText("cell1_1 = 1", substring = true)
            openAt(scenario, nb, 95)
            rule.waitUntil(10_000) { rule.onAllNodesWithText("cell5_1 = 1", substring = true).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("cell5_1 = 1", substring = true).assertIsDisplayed()
        }
    }
}
