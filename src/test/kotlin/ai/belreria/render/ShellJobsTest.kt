/*
 * Exercises the shell screen through MainActivity and its real ShellViewModel under Robolectric.
 * It covers opening documents by VIEW and SEND intents and by the pickers, restoring the last
 * document, find, reading settings, links, live reload and the pane layouts at different window
 * widths. Each test launches a scenario, acts on the composed UI, and checks both the visible text
 * and the ShellState read through state(). Fixture files live in a TemporaryFolder, and picker
 * results are answered through the shadow activity. Waits advance the paused main looper so that
 * debounced and posted work actually runs.
 */
package ai.belreria.render

import ai.belreria.render.data.ThemeMode
import ai.belreria.render.data.UriResolver
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The jobs of the shell screen (issue 3), each driven through [MainActivity] and its real ViewModel. */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    /**
     * This is a getter rather than a stored value, so each access returns the application of the
     * test that is running.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Writes the text into the temporary folder and returns the file, so one call both creates a
     * fixture and gives its path.
     */
    private fun file(name: String, text: String) = tmp.root.resolve(name).apply { writeText(text) }

    /**
     * setClass makes any intent, including a bare one, an explicit launch of MainActivity while
     * keeping its action, data and extras.
     */
    private fun launch(intent: Intent = Intent()) =
        ActivityScenario.launch<MainActivity>(intent.setClass(ctx, MainActivity::class.java))

    private fun view(file: File) = Intent(Intent.ACTION_VIEW, Uri.fromFile(file))

    /**
     * onActivity runs the block synchronously on the main thread, so the captured value is set
     * before it is read. The result is a snapshot of the state at that moment.
     */
    private fun ActivityScenario<MainActivity>.state(): ShellState {
        var state: ShellState? = null
        onActivity { state = ViewModelProvider(it)[ShellViewModel::class.java].state.value }
        return state!!
    }

    /** Waits for [text]; the looper clock is advanced so that delayed work (debounces) runs too. */
    private fun waitText(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        // Without advancing the clock, delayed work such as a debounce never fires under the
        // paused looper.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        // With substring set, a node matches if its text contains the given text. This is how
        // messages that embed a file name are found.
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Returns true only when no node matches the exact text. Tests use it to check that something
     * was closed or hidden.
     */
    private fun gone(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /** Answers the picker the screen launched last with [uri]. */
    private fun ActivityScenario<MainActivity>.pick(uri: Uri) = onActivity {
        // The shadow records each activity started for a result. Answering the latest one with
        // RESULT_OK and a data Uri makes the screen handle it as a picker choice.
        val shadow = shadowOf(it)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun style(node: SemanticsNodeInteraction): TextStyle {
        val results = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the node's current layout. Its input style holds
        // the font size, font family and color actually used, which the settings test compares.
        node.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(results)
        return results.first().layoutInput.style
    }

    @Test
    fun startShowsEmptyState() {
        launch().use {
            rule.onNodeWithText("Open file").assertExists()
            rule.onNodeWithText("Open folder").assertExists()
            assertNotNull(ContextCompat.getDrawable(ctx, R.drawable.falcon_app_mark))
            assertNull(it.state().document)
        }
    }

    @Test
    fun opensByViewAndByPickerAndReportsUnreadable() {
        // First, while there is no last document to restore.
        launch(view(tmp.root.resolve("missing.md"))).use {
            // A missing file produces some text that contains its name, and no document is set.
            waitText("missing.md", substring = true)
            assertNull(it.state().document)
        }
        launch(view(file("notes.md", "# Hello notes\n\nBody text."))).use {
            waitText("Hello notes")
            assertEquals("notes.md", it.state().displayName)
            // A .md file goes to the renderer whose id is "markdown".
            assertEquals("markdown", it.state().document!!.renderer.id)

            rule.onNodeWithContentDescription("Open file").performClick()
            it.pick(Uri.fromFile(file("plain.txt", "just some plain lines")))
            waitText("just some plain lines")
            assertEquals("plain.txt", it.state().displayName)

            // A recreated activity (fold, unfold) keeps the document opened since, not the launch intent's.
            it.recreate()
            // Recreation starts loading again, so displayName is read only after loading has
            // finished.
            rule.waitUntil(10_000) { !it.state().loading }
            assertEquals("plain.txt", it.state().displayName)
        }
    }

    @Test
    fun sharedTextAndStreamOpen() {
        val text = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "# Shared heading")
            .putExtra(Intent.EXTRA_SUBJECT, "Trip: plan")
        launch(text).use {
            waitText("Shared heading")
            // The subject "Trip: plan" becomes the display name, with the colon replaced by an
            // underscore and ".md" appended. The shared text is also written under cacheDir/shared
            // with that name.
            assertEquals("Trip_ plan.md", it.state().displayName)
            assertTrue(File(ctx.cacheDir, "shared/Trip_ plan.md").exists())
        }
        val stream = Intent(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("streamed.txt", "streamed content")))
        launch(stream).use {
            // An EXTRA_STREAM Uri opens the referenced file under the file's own name.
            waitText("streamed content")
            assertEquals("streamed.txt", it.state().displayName)
        }
    }

    @Test
    fun restartRestoresLastDocumentUntilClosed() {
        // The first launch opens a document, and use closes the scenario, which ends the activity.
        launch(view(file("notes.md", "# Kept notes"))).use { waitText("Kept notes") }
        launch().use {
            // A bare launch brings the same document back. Pressing back closes it, and the empty
            // state's "Open file" text returns.
            waitText("Kept notes")
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            waitText("Open file")
        }
        launch().use {
            // Once the document has been closed, the next bare launch restores nothing.
            rule.waitForIdle()
            assertNull(it.state().document)
            assertTrue(gone("Kept notes"))
        }
    }

    @Test
    fun findCountsStepsWrapsAndCloses() {
        // "apple" occurs three times: on the first line, in "banana apple" and in "apple pie". The
        // counter therefore reads n/3.
        launch(view(file("fruit.txt", "apple\nbanana apple\npear\napple pie"))).use {
            waitText("pear")
            rule.onNodeWithContentDescription("Find").performClick()
            rule.onNode(hasSetTextAction()).performTextInput("apple")
            // Right after typing, the first match is the current one.
            waitText("1/3")
            rule.onNodeWithContentDescription("Next match").performClick()
            waitText("2/3")
            rule.onNodeWithContentDescription("Previous match").performClick()
            // Starting from 2/3, one step back gives 1/3 and the next wraps around to 3/3.
            rule.onNodeWithContentDescription("Previous match").performClick()
            waitText("3/3")
            rule.onNodeWithContentDescription("Close").performClick()
            rule.waitForIdle()
            assertTrue(gone("3/3"))
            // Closing find hides the counter and sets find.open to false.
            assertFalse(it.state().find.open)

            // Find is offered only where the renderer supports it.
            rule.onNodeWithContentDescription("Open file").performClick()
            // After a file of raw bytes is picked and text containing "Type:" appears, the Find
            // action must be absent.
            it.pick(Uri.fromFile(tmp.root.resolve("blob.bin").apply { writeBytes(ByteArray(64) { b -> b.toByte() }) }))
            waitText("Type:", substring = true)
            rule.onNodeWithContentDescription("Find").assertDoesNotExist()
        }
    }

    @Test
    fun readingSettingsApplyAtOnceAndPersist() {
        val doc = file("notes.md", "# Styled notes")
        launch(view(doc)).use {
            waitText("Styled notes")
            // The title is the first node showing the file name. It is a lambda so the node is
            // looked up again after recomposition.
            val title = { rule.onAllNodesWithText("notes.md").onFirst() }
            val before = style(title())
            rule.onNodeWithContentDescription("Reading settings").performClick()
            rule.onNodeWithText("Dark").performClick()
            val sliders = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)
            // Sliders are matched by their SetProgress action, and indexed in tree order. The
            // first sets font scale to 1.2, the toggle turns on serif, and the second sets the
            // reading width to 960.
            rule.onAllNodes(sliders)[0].performSemanticsAction(SemanticsActions.SetProgress) { it(1.2f) }
            rule.onNode(isToggleable()).performClick()
            rule.onAllNodes(sliders)[1].performSemanticsAction(SemanticsActions.SetProgress) { it(960f) }
            rule.waitForIdle()
            val after = style(title())
            // The title's font size must scale by 1.2 within 0.05. For example, 20 becomes 24.
            assertEquals(before.fontSize.value * 1.2f, after.fontSize.value, 0.05f)
            assertEquals(FontFamily.Serif, after.fontFamily)
            // The dark theme must give light text, with luminance above 0.5.
            assertTrue(after.color.luminance() > 0.5f)
        }
        launch().use {
            waitText("Styled notes")
            // A fresh launch restores the document and every changed setting, so the settings were
            // persisted and are not held only in memory.
            val settings = it.state().settings
            assertEquals(ThemeMode.Dark, settings.themeMode)
            assertEquals(1.2f, settings.fontScale, 0.01f)
            assertTrue(settings.serif)
            assertEquals(960, settings.readingWidthDp)
            assertEquals(FontFamily.Serif, style(rule.onAllNodesWithText("notes.md").onFirst()).fontFamily)
        }
    }

    @Test
    fun relativeLinkOpensInReaderAbsoluteGoesOut() {
        file("other.md", "# Other document")
        launch(view(file("main.md", "[Site](https://example.com/page)\n\n[Other](other.md)\n"))).use {
            waitText("Site")
            // The link is the start of a full-width line, so the tap goes there, not to the middle.
            val tapStart: SemanticsNodeInteraction.() -> Unit = { performTouchInput { click(centerLeft.copy(x = 5f)) } }
            // Tapping the absolute link must start an outside ACTION_VIEW for that URL.
            // nextStartedActivity returns the intent the activity started.
            rule.onNodeWithText("Site").tapStart()
            it.onActivity { a ->
                val out = shadowOf(a).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, out.action)
                assertEquals("https://example.com/page", out.dataString)
            }
            // The relative link opens other.md inside the reader, so displayName changes to it.
            rule.onNodeWithText("Other").tapStart()
            waitText("Other document")
            assertEquals("other.md", it.state().displayName)
        }
    }

    @Test
    fun linkTargetsResolveAgainstTheDocument() {
        val file = Uri.parse("file:///sdcard/notes/a.md")
        // A relative target resolves against the document's directory, and its fragment is
        // dropped. From /sdcard/notes/a.md, "../img/x.png#top" gives /sdcard/img/x.png.
        assertEquals("file:///sdcard/img/x.png", UriResolver.resolve(file, "../img/x.png#top"))
        // An absolute URL comes back unchanged, keeping its query and fragment.
        assertEquals("https://x.org/p?q#f", UriResolver.resolve(file, "https://x.org/p?q#f"))
        // A fragment-only target gives null, and so does a null base.
        assertNull(UriResolver.resolve(file, "#section"))
        assertNull(UriResolver.resolve(null, "b.md"))
        val saf = Uri.parse("content://p/tree/t/document/primary%3ADir%2Fchild.md")
        // For a tree document URI, the path is resolved inside the percent-encoded document id.
        // "primary:Dir/child.md" plus "img/a.png" gives "primary:Dir/img/a.png", which is encoded
        // again.
        assertEquals("content://p/tree/t/document/primary%3ADir%2Fimg%2Fa.png", UriResolver.resolve(saf, "img/a.png"))
        // A plain content URI resolves by its path segments, as a file URI does.
        assertEquals("content://p/doc/b.md", UriResolver.resolve(Uri.parse("content://p/doc/a.md"), "b.md"))
        assertEquals("content://p/doc/img/b.png", UriResolver.resolve(Uri.parse("content://p/doc/a.md"), "img/b.png"))
        val atRoot = Uri.parse("content://p/tree/t/document/primary%3Aa.md")
        // A document at the tree root has no directory part, so the target goes directly after
        // "primary:".
        assertEquals("content://p/tree/t/document/primary%3Aimg%2Fb.png", UriResolver.resolve(atRoot, "img/b.png"))
    }

    @Test
    fun rewrittenFileReloads() {
        val doc = file("live.txt", "first version")
        launch(view(doc)).use {
            waitText("first version")
            // Rewriting the file on disk, with no action in the UI, must reload the text.
            // liveReloadCount records that a reload happened.
            doc.writeText("second version")
            waitText("second version")
            assertTrue(it.state().liveReloadCount >= 1)
        }
    }

    private fun openFolder(scenario: ActivityScenario<MainActivity>): File {
        // Makes a "ws" folder holding a.md, opens it through the folder picker, and waits for a.md
        // to be listed.
        val dir = tmp.newFolder("ws").apply { resolve("a.md").writeText("# Alpha heading") }
        rule.onNodeWithText("Open folder").performClick()
        scenario.pick(Uri.fromFile(dir))
        waitText("a.md")
        return dir
    }

    @Test
    fun wideWindowShowsPanesSideBySide() {
        // The qualifiers apply to the next launch. A 900dp-wide window shows the folder browser
        // and the empty reader's "Open file" together.
        RuntimeEnvironment.setQualifiers("w900dp-h600dp")
        launch().use {
            openFolder(it)
            rule.onNodeWithText("Open file").assertExists()
        }
    }

    @Test
    fun narrowWindowOverlaysAndBackReturnsToBrowser() {
        launch().use {
            openFolder(it)
            // In the default narrower window, the browser covers the reader, so "Open file" is
            // hidden. Back from the opened a.md returns to the browser's list.
            assertTrue(gone("Open file"))
            rule.onNodeWithText("a.md").performClick()
            waitText("Alpha heading")
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            rule.waitForIdle()
            assertTrue(gone("Alpha heading"))
            rule.onAllNodesWithText("a.md").onFirst().assertExists()
        }
    }
}
