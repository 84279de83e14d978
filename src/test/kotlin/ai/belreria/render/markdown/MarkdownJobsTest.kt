/*
 * Launches MainActivity on one temporary Markdown file through an ACTION_VIEW intent, then checks
 * what the Compose tree and its WebViews show for each kind of block. open() writes the file and
 * its image beside it, launches the activity, and waits for either end of the document to appear.
 * Each test closes its scenario with use. shown, await, jumpToEnd and align read the semantics
 * tree, while webViews walks the Android view hierarchy to reach the WebView islands that hold
 * math and diagrams.
 */
package ai.belreria.render.markdown

import ai.belreria.render.MainActivity
import ai.belreria.render.R
import ai.belreria.render.ShellViewModel
import ai.belreria.render.data.ThemeMode
import ai.belreria.render.web.HeightBridge
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onChild
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import coil.imageLoader
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 7's jobs, each from MainActivity opening one Markdown file by ACTION_VIEW. */
@RunWith(RobolectricTestRunner::class)
class MarkdownJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * The front matter, task items, aligned table, callout, inline and display math, mermaid
     * fence, relative image and footnote each give one kind of block to check; "zebra" occurs
     * twice, once under Details and once under The end, for the find and scroll checks.
     */
    private val doc = """
        |---
        |author: Ada
        |---
        |# Field notes
        |
        |Some *emphasis*, **strong** and `code`, a [relative link](other.md) and a note[^1].
        |
        |[Jump to the end](#the-end)
        |
        |- Outer item
        |  - Inner item
        |- [x] Done task
        |- [ ] Open task
        |
        || Left | Centre | Right |
        ||:-----|:------:|------:|
        || a    |   b    |     c |
        |
        |## Details
        |
        |Zebra crossing one.
        |
        |```kotlin
        |fun main() = println("hi")
        |```
        |
        |> [!WARNING]
        |> Mind the gap.
        |
        |Euler: ${'$'}e^{i\pi} + 1 = 0${'$'} inline.
        |
        |${'$'}${'$'}
        |\int_0^1 x\,dx
        |${'$'}${'$'}
        |
        |```mermaid
        |graph TD; A-->B
        |```
        |
        |![Chart](img/chart.png)
        |
        |## The end
        |
        |Closing zebra words.
        |
        |[^1]: A footnote.
        |""".trimMargin()

    private fun open(): ActivityScenario<MainActivity> {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The image goes to img/chart.png beside the Markdown file so the relative reference
        // resolves against the file's folder; it is rewritten on every open().
        File(tmp.root, "img").mkdirs()
        File(tmp.root, "img/chart.png").outputStream().use {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The Markdown is written only if absent, so a second open() in the same test reopens the
        // same unchanged file at the same URI, which scrollPositionIsRestoredOnReopen relies on.
        val file = File(tmp.root, "notes.md").apply { if (!exists()) writeText(doc) }
        val scenario = ActivityScenario.launch<MainActivity>(
            Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(ctx, MainActivity::class.java),
        )
        // Either text counts as loaded, because a restored scroll position shows the end rather
        // than the heading.
        rule.waitUntil(10_000) { shown("Field notes") || shown("Closing zebra words.") }
        return scenario
    }

    /**
     * runCatching turns a failed assertion into false, so a missing node, several matching nodes
     * or a node off screen all give false instead of an error.
     */
    private fun shown(text: String) = runCatching { rule.onNodeWithText(text).assertIsDisplayed() }.isSuccess

    private fun await(text: String) = rule.waitUntil(5_000) { shown(text) }

    // The link is the clickable child of the paragraph's text node. Its bounds come from the text
    // layout, which the default (legacy) graphics mode does not measure, so it is clicked by its action.
    private fun jumpToEnd() = rule.onNodeWithText("Jump to the end").onChild().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Calls the node's GetTextLayoutResult action, which fills the list with its layout; single()
     * demands exactly one layout, and the result is the alignment the cell's text was laid out
     * with.
     */
    private fun align(text: String): TextAlign {
        val layouts = mutableListOf<TextLayoutResult>()
        rule.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.single().layoutInput.style.textAlign
    }

    /**
     * The tall window lets blocks far down the document, such as the footnote and the chart, count
     * as displayed without scrolling.
     */
    @Test
    @Config(qualifiers = "w411dp-h1800dp")
    fun everyBlockShowsAsItsKind() {
        open().use {
            // "author" and "Ada" come from the front matter, and "Warning" is the callout title
            // derived from [!WARNING] when no title follows it.
            listOf("author", "Ada", "Outer item", "Inner item", "Left", "Details", "Warning", "Mind the gap.", "A footnote.")
                .forEach { rule.onNodeWithText(it).assertIsDisplayed() }
            rule.onNodeWithContentDescription("Done").assertIsDisplayed()
            rule.onNodeWithContentDescription("Not done").assertIsDisplayed()
            val code = rule.onNodeWithText("fun main() = println(\"hi\")").fetchSemanticsNode()
            // Any span style on the code text means the kotlin fence was highlighted.
            assertTrue(code.config[SemanticsProperties.Text].single().spanStyles.isNotEmpty())
            // The delimiter row :-----, :------: and ------: must give Start, Center and End for
            // the cells a, b and c.
            assertEquals(listOf(TextAlign.Start, TextAlign.Center, TextAlign.End), listOf("a", "b", "c").map(::align))
            rule.onNodeWithContentDescription("Chart").assertIsDisplayed()
            val images = ApplicationProvider.getApplicationContext<android.content.Context>().imageLoader
            // The image counts as loaded once Coil's memory cache holds a key containing the
            // relative path; memoryCache is nullable on the loader, hence the !!.
            rule.waitUntil(10_000) { images.memoryCache!!.keys.any { "img/chart.png" in it.key } }
        }
    }

    @Test
    fun outlineAndAnchorLinksScroll() {
        open().use {
            jumpToEnd()
            await("Closing zebra words.")
            rule.onNodeWithContentDescription("Outline").performClick()
            // Both the heading in the document and the outline entry read "Details"; requiring a
            // click action picks the outline entry.
            rule.onNode(hasText("Details") and hasClickAction()).performClick()
            await("Zebra crossing one.")
            rule.onNodeWithText("Details").assertIsDisplayed()
            // The heading itself is the first item shown, not the table above it.
            assertFalse(shown("Left") || shown("Closing zebra words."))
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h1800dp")
    fun mathAndDiagramGoToIslands() {
        open().use { scenario ->
            var pages = emptyList<String>()
            rule.waitUntil(5_000) {
                // Only WebViews tagged with an island page count, and the wait ends once exactly
                // three are found: inline math, display math and the diagram.
                scenario.onActivity { pages = webViews(it.window.decorView).mapNotNull { v -> v.getTag(R.id.island_html_tag) as String? } }
                pages.size == 3
            }
            assertTrue(pages.any { "<span class=\"math-inline\">e^{i\\pi} + 1 = 0</span>" in it && "katex/katex.min.js" in it })
            assertTrue(pages.any { "<div class=\"math-display\">\\int_0^1 x\\,dx</div>" in it })
            // The arrow in the diagram source is HTML-escaped in the page, so --> arrives as
            // --&gt;.
            assertTrue(pages.any { "<pre class=\"mermaid\">graph TD; A--&gt;B</pre>" in it && "mermaid.min.js" in it })

            // A theme change reloads the same island with a new page, whose reported height still sizes it.
            lateinit var island: WebView
            scenario.onActivity {
                island = webViews(it.window.decorView).first()
                // Switching to the dark theme through the activity's ShellViewModel makes the
                // island load a different page.
                ViewModelProvider(it)[ShellViewModel::class.java].updateSettings { s -> s.copy(themeMode = ThemeMode.Dark) }
            }
            // The wait ends once the island's tag holds a page unlike any of the three recorded
            // before the change.
            rule.waitUntil(5_000) { island.getTag(R.id.island_html_tag) !in pages }
            (shadowOf(island).getJavascriptInterface("AndroidIsland") as HeightBridge).onHeight(300)
            // The height of 300 CSS pixels, reported through the JavaScript interface as the page
            // would report it, must reach layout before the view is measured.
            rule.waitForIdle()
            // The reported height is scaled by display density; at a density of 2.0, for example,
            // 300 becomes 600 pixels.
            assertEquals((300 * island.resources.displayMetrics.density).toInt(), island.measuredHeight)
        }
    }

    /**
     * Walks the tree depth-first in child order. The WebView branch is tested first, so a WebView
     * is returned without descending into its own children, even though it is also a ViewGroup.
     */
    private fun webViews(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun findCountsAndStepsThroughMatches() {
        open().use {
            rule.onNodeWithContentDescription("Find").performClick()
            rule.onNode(hasSetTextAction()).performTextInput("zebra")
            // "zebra" matches both "Zebra crossing one." and "Closing zebra words.", so the
            // counter reads 1/2 and the first match is scrolled into view.
            await("1/2")
            await("Zebra crossing one.")
            // Next match moves to the second hit, in the last section.
            rule.onNodeWithContentDescription("Next match").performClick()
            await("2/2")
            await("Closing zebra words.")
        }
    }

    @Test
    fun scrollPositionIsRestoredOnReopen() {
        open().use {
            jumpToEnd()
            await("Closing zebra words.")
        }
        // The second launch reopens the same file; the last line showing while the link near the
        // top is off screen means the scroll position came back.
        open().use {
            await("Closing zebra words.")
            assertFalse(shown("Jump to the end"))
        }
    }
}
