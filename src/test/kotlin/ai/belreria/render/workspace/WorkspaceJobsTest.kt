/*
 * Runs the workspace pane's jobs end to end under Robolectric. Each test launches MainActivity,
 * opens a project folder built in a temporary directory, drives the Compose UI by text and content
 * description, and checks both the screen and the activity's ShellViewModel state. The folder's
 * .gitignore hides build/ and *.log, so the tree and search tests can check that ignored entries
 * stay out. Each wait goes through waitFor, which advances the paused main looper before every
 * check. A test that launches more than once checks what survives a restart, and the last test
 * calls GitIgnore and IgnoreStack directly.
 */
package ai.belreria.render.workspace

import ai.belreria.render.MainActivity
import ai.belreria.render.ShellViewModel
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The workspace pane's jobs (issue 4), each driven through [MainActivity] and its real ViewModel
 * on a real local folder. A wide window keeps the pane beside the document.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h800dp")
class WorkspaceJobsTest {
    /**
     * An empty rule has no activity of its own: tests start MainActivity through ActivityScenario
     * and the rule finds the composition it sets up.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Gives each test a fresh directory, so files a test adds (added.txt, zz.fifo) are gone for
     * the next one.
     */
    @get:Rule val tmp = TemporaryFolder()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /** A folder with nested folders, a `.gitignore` ignoring a folder and a file, and text files. */
    private val root: File by lazy {
        // Built on first use inside the test's folder; mkdirs on each parent lets nested paths
        // such as src/util/Helper.kt be written directly.
        tmp.newFolder("proj").apply {
            // Six entries are not ignored (.gitignore, notes.txt, README.md, src/Main.kt,
            // src/util/Helper.kt, docs/long.txt), which is the "6 files" the search asserts;
            // debug.log and build/out.txt also contain needle but must not count.
            mapOf(
                ".gitignore" to "build/\n*.log\n",
                "notes.txt" to "alpha\nbeta needle\n",
                "README.md" to "# Project\n",
                "debug.log" to "needle in a log\n",
                "build/out.txt" to "needle in build\n",
                "src/Main.kt" to "fun main() {\n    println(\"needle\")\n}\n",
                "src/util/Helper.kt" to "object Helper\n",
                "docs/long.txt" to (1..120).joinToString("\n") { if (it == 100) "row 100 target" else "row $it" },
            ).forEach { (path, text) -> resolve(path).apply { parentFile!!.mkdirs() }.writeText(text) }
        }
    }

    private fun launch() = ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java))

    /**
     * onActivity runs the block on the main thread before returning, so vm is set when it is read;
     * the provider is keyed on the activity, so it returns the instance stored for that activity.
     */
    private fun ActivityScenario<MainActivity>.vm(): ShellViewModel {
        var vm: ShellViewModel? = null
        onActivity { vm = ViewModelProvider(it)[ShellViewModel::class.java] }
        return vm!!
    }

    private fun ActivityScenario<MainActivity>.open() = apply {
        // Skips the folder picker by handing the view model a file URI; notes.txt appearing marks
        // the tree as loaded.
        vm().openWorkspace(Uri.fromFile(root))
        waitText("notes.txt")
    }

    /**
     * Polls for up to 10 s; each poll lets 20 ms of main-looper time pass, so posted and delayed
     * work runs, and without that the condition could never change.
     */
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(10_000) {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        what()
    }

    /**
     * Fetching rather than asserting makes zero matches a false instead of a failure.
     */
    private fun has(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    /**
     * With substring false the whole text must match, so shown("src") is not satisfied by
     * "src/Main.kt:2".
     */
    private fun shown(text: String, substring: Boolean = false) = has(hasText(text, substring))
    private fun waitText(text: String) = waitFor { shown(text) }
    private fun waitGone(text: String) = waitFor { !shown(text) }
    /**
     * onNodeWithText needs exactly one match, so this fails when the text appears on two nodes.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Matching the parent's text picks the star of that file's row, not another row's.
     */
    private fun star(name: String, label: String) = hasContentDescription(label) and hasParent(hasText(name))

    @Test
    fun job1_opensFolderFromThePickerAndRemembersItAfterARestart() {
        launch().use { s ->
            click("Open folder")
            s.onActivity {
                val shadow = shadowOf(it)
                // Takes the intent the Open folder click started; the test asserts it is the
                // document-tree picker.
                val picker = shadow.nextStartedActivityForResult.intent
                assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
                // Hands the picker result back to the activity as if the user chose the folder.
                shadow.receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(root)))
            }
            waitText("notes.txt")
            assertTrue(shown("proj") && shown("src") && shown("README.md"))
        }
        // This second launch does not touch the picker, so the workspace name "proj" shows the
        // folder was remembered.
        launch().use { s ->
            waitText("notes.txt")
            assertEquals("proj", s.vm().state.value.workspace?.name)
        }
    }

    @Test
    fun job2_browsesTheTreeWithGitignoreAndRefresh() {
        launch().use { s ->
            s.open()
            // Ignored entries stay hidden.
            assertFalse(shown("build") || shown("debug.log"))
            click("src")
            waitText("Main.kt")
            click("util")
            waitText("Helper.kt")
            // Each tree row carries its depth; for the nested path this gives src 0, util 1,
            // Helper.kt 2.
            val depth = s.vm().state.value.tree.associate { it.entry.name to it.depth }
            assertEquals(listOf(0, 1, 2), listOf(depth["src"], depth["util"], depth["Helper.kt"]))
            // Clicking an expanded folder collapses it, hiding all its descendants, Helper.kt
            // inside util included.
            click("src")
            waitGone("Main.kt")
            assertFalse(shown("Helper.kt"))
            // "Show ignored" lists them, marked as ignored (drawn dimmed).
            click("Show ignored")
            waitText("debug.log")
            assertTrue(shown("build"))
            assertEquals(
                setOf("build", "debug.log"),
                s.vm().state.value.tree.filter { it.ignored }.map { it.entry.name }.toSet(),
            )
            // Refresh lists new files, also in folders left expanded.
            click("src")
            // Helper.kt returning when src reopens shows util kept its expanded state while
            // hidden.
            waitText("Helper.kt")
            root.resolve("added.txt").writeText("new\n")
            root.resolve("src/Added.kt").writeText("new\n")
            // Files written after listing stay absent until Refresh, so the tree does not watch
            // the folder.
            assertFalse(shown("added.txt") || shown("Added.kt"))
            rule.onNodeWithContentDescription("Refresh").performClick()
            waitFor { shown("added.txt") && shown("Added.kt") && shown("Helper.kt") }
        }
    }

    @Test
    fun job3_grepsPlainAndRegexOpensHitsAndCancelKeepsHits() {
        launch().use { s ->
            s.open()
            click("Search")
            // The search field is the only node with a set-text action; onNode would fail if there
            // were more.
            val field = rule.onNode(hasSetTextAction())
            // An empty query does nothing.
            click("Run")
            waitFor { !s.vm().state.value.grep.running }
            assertFalse(shown("hits", substring = true))

            // Plain: case-insensitive text; ignored files are not searched.
            field.performTextReplacement("NEEDLE")
            click("Run")
            waitText("2 hits in 6 files")
            assertTrue(shown("src/Main.kt:2") && shown("notes.txt:2"))
            assertFalse(shown("debug.log:1") || shown("build/out.txt:1"))

            // Regex.
            click("Regex")
            field.performTextReplacement("^be.a\\s")
            click("Run")
            waitText("1 hits in 6 files")
            assertTrue(shown("notes.txt:2"))
            assertFalse(shown("src/Main.kt:2"))
            field.performTextReplacement("(")
            click("Run")
            waitFor { shown("Bad regex", substring = true) }

            // A tap opens the file scrolled to the hit's line.
            click("Regex")
            field.performTextReplacement("target")
            click("Run")
            waitText("docs/long.txt:100")
            click("docs/long.txt:100")
            // The document (beside the hits) starts at the line.
            waitText("row 101")
            assertEquals("long.txt", s.vm().state.value.document?.meta?.name)
            // Exact match: "row 1" alone has scrolled off, while rows such as "row 100 target" do
            // not count.
            assertFalse(shown("row 1"))

            // A FIFO blocks the search on its last file: cancel then keeps the hits found so far.
            val fifo = root.resolve("zz.fifo")
            // Needs a host with mkfifo; opening a FIFO for reading waits until a writer opens it,
            // which holds the search on that file.
            assertEquals(0, ProcessBuilder("mkfifo", fifo.path).start().waitFor())
            field.performTextReplacement("needle")
            click("Run")
            waitText("2 hits, searching…")
            click("Cancel")
            waitText("Run")
            // Cancel stops the search without clearing the hits it had already found.
            assertTrue(shown("src/Main.kt:2") && shown("notes.txt:2"))
            assertFalse(s.vm().state.value.grep.running)
            // Releases the search thread still waiting in open().
            thread(isDaemon = true) { FileOutputStream(fifo).close() }
        }
    }

    @Test
    fun job4_starsAndUnstarsAFileAndKeepsStarsOverARestart() {
        launch().use { s ->
            s.open()
            // The row's icon reads Star until tapped, then Unstar.
            rule.onNode(star("notes.txt", "Star")).performClick()
            waitFor { has(star("notes.txt", "Unstar")) }
            click("Recent")
            waitText("Favourites")
            assertEquals(listOf("notes.txt"), s.vm().state.value.favorites.map { it.name })
            // After switching to Recent, exactly one clickable node reads notes.txt.
            assertEquals(1, rule.onAllNodes(hasText("notes.txt") and hasClickAction()).fetchSemanticsNodes().size)
        }
        // The Unstar label on a fresh launch shows the star was kept; this launch then removes it.
        launch().use { s ->
            waitText("notes.txt")
            rule.onNode(star("notes.txt", "Unstar")).performClick()
            waitFor { has(star("notes.txt", "Star")) }
            assertTrue(s.vm().state.value.favorites.isEmpty())
        }
        // A third launch checks the unstar was kept as well.
        launch().use { s ->
            waitText("notes.txt")
            assertTrue(has(star("notes.txt", "Star")))
            assertTrue(s.vm().state.value.favorites.isEmpty())
        }
    }

    /** On a narrow window the pane gives way to each opened file, and back returns to it. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun job5_recentsListOpenedFilesMostRecentFirst() {
        launch().use { s ->
            s.open()
            for (name in listOf("notes.txt", "README.md")) {
                click(name)
                // On this narrow window the document replaces the pane, so the Recent tab
                // disappears while the file is open.
                waitFor { !shown("Recent") && s.vm().state.value.document?.meta?.name == name }
                // Back leaves the document and brings the pane back.
                s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                waitText("Recent")
            }
            click("Recent")
            waitText("Recent files")
            // The check below expects the nodes in on-screen order: README.md, opened last, comes
            // first.
            val rows = rule.onAllNodes(hasClickAction() and (hasText("notes.txt") or hasText("README.md")))
                .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text }
            assertEquals(listOf("README.md", "notes.txt"), rows)
        }
    }

    @Test
    fun gitIgnoreRules() {
        val rules = GitIgnore.parse(
            "# comment\n*.log\n!keep.log\nbuild/\n/top.txt\ndocs/**/gen\n[abc].tmp\n[!x]y.cfg\n\\#hash\n",
        )
        // decide gives true when ignored, false when a negation re-includes, and null when no rule
        // matches.
        fun ignored(path: String, dir: Boolean = false) = rules.decide(path, dir)
        // Any depth, and negation re-includes.
        assertEquals(true, ignored("a/b/debug.log"))
        assertEquals(false, ignored("keep.log"))
        // Directory-only.
        assertEquals(true, ignored("x/build", dir = true))
        // build/ applies only to folders, so a file named build matches no rule.
        assertNull(ignored("build"))
        // Anchored to the .gitignore's folder.
        assertEquals(true, ignored("top.txt"))
        // The leading slash ties top.txt to the .gitignore's own folder.
        assertNull(ignored("sub/top.txt"))
        // `**` spans zero or more folders.
        assertEquals(true, ignored("docs/gen"))
        assertEquals(true, ignored("docs/a/b/gen"))
        // The pattern with an inner slash matches only from the folder's top, so a docs folder
        // deeper down is not matched.
        assertNull(ignored("other/docs/gen"))
        // Character classes, negated with `!`.
        assertEquals(true, ignored("c.tmp"))
        assertNull(ignored("d.tmp"))
        assertEquals(true, ignored("ay.cfg"))
        // [!x] accepts any single character except x.
        assertNull(ignored("xy.cfg"))
        // An escaped `#` is a name, not a comment.
        assertEquals(true, ignored("#hash"))

        // A nested layer speaks for its own folder only; `.git` is always ignored.
        val stack = IgnoreStack.ROOT.push("", rules).push("sub", GitIgnore.parse("!*.log\n/only.txt\n"))
        // The root layer's *.log ignores a.log at the top; the second layer holds sub's own rules.
        assertTrue(stack.isIgnored("a.log", false))
        // Sub's !*.log re-includes logs inside sub, overriding the root layer.
        assertFalse(stack.isIgnored("sub/a.log", false))
        assertTrue(stack.isIgnored("sub/only.txt", false))
        // /only.txt in sub's layer is anchored to sub, so a file one folder deeper is not matched.
        assertFalse(stack.isIgnored("sub/deeper/only.txt", false))
        // Sub's rules do not reach its parent folder.
        assertFalse(stack.isIgnored("only.txt", false))
        // Neither layer names .git, yet the stack still ignores it.
        assertTrue(stack.isIgnored("x/.git", true))
    }
}
