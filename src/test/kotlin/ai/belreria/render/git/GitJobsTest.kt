/*
 * Tests the git pane through MainActivity and ShellViewModel, against real repositories built with
 * JGit. A lazily built bare repository, cloned from a seed that has main and topic branches, is
 * the remote, reached by a file URL. Most tests start from cloned(), which clones through the
 * ViewModel, waits for the first status and opens the pane. They then edit the work tree directly,
 * push from other clones, or use the pane's fields and buttons, and check both the composed UI and
 * the git data. Results are posted back to the main looper, so waitFor idles the looper while it
 * polls.
 */
package ai.belreria.render.git

import ai.belreria.render.MainActivity
import ai.belreria.render.ShellViewModel
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.PersonIdent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The git pane's jobs (issue 9), each through [MainActivity] and its real ViewModel, on real
 * repositories made with JGit: a bare "remote" with `main` and `topic`, reached by a file:// URL.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class GitJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val seedAuthor = PersonIdent("Seed", "seed@example.org")

    /** main: First, Second, Third (under docs/); topic: branched after Second, adds topic.txt. */
    private val remote: File by lazy {
        // The fixtures, too, then read no git config outside the app's storage.
        GitEnvironment.ensure(ctx)
        // Because the value is lazy, the remote is built once per test instance, on the first use
        // of url. The seed gets its own folder.
        val seed = tmp.newFolder("seed")
        // setInitialBranch fixes the first branch name as main, so it does not depend on any
        // default.
        Git.init().setInitialBranch("main").setDirectory(seed).call().use { g ->
            commit(g, "docs/a.txt", "alpha\nbeta\ngamma\n", "First")
            commit(g, "docs/b.txt", "one\n", "Second")
            // topic is created at Second, before Third. topic therefore holds First, Second and
            // "Topic work", while main holds First, Second and Third.
            g.branchCreate().setName("topic").call()
            commit(g, "docs/c.txt", "three\n", "Third")
            g.checkout().setName("topic").call()
            commit(g, "topic.txt", "on topic\n", "Topic work")
            // Switching back leaves the seed's HEAD on main, so the bare clone's default branch is
            // main.
            g.checkout().setName("main").call()
        }
        File(tmp.root, "remote.git").also {
            // The clone is bare, with no work tree, so other clones can push to its main.
            Git.cloneRepository().setBare(true).setURI(seed.toURI().toString()).setDirectory(it).call().close()
        }
    }
    /**
     * Reading this getter triggers the lazy build of the remote.
     */
    private val url get() = "file://${remote.absolutePath}"

    private fun commit(g: Git, path: String, text: String, message: String) {
        // mkdirs creates parent folders such as docs/ for nested paths.
        File(g.repository.workTree, path).apply { parentFile!!.mkdirs() }.writeText(text)
        g.add().addFilepattern(".").call()
        // A fixed author and committer keep the fixture commits independent of any git identity.
        g.commit().setMessage(message).setAuthor(seedAuthor).setCommitter(seedAuthor).call()
    }

    /** Moves the remote's main on from another clone, as someone else would. */
    private fun pushElsewhere(path: String, message: String) =
        Git.cloneRepository().setURI(url).setDirectory(tmp.newFolder()).call().use { g ->
            commit(g, path, "elsewhere\n", message)
            // The push moves the remote's main ahead, which leaves the app's clone one commit
            // behind.
            g.push().call()
        }

    private fun launch() = ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java))

    private fun ActivityScenario<MainActivity>.vm(): ShellViewModel {
        var vm: ShellViewModel? = null
        onActivity { vm = ViewModelProvider(it)[ShellViewModel::class.java] }
        return vm!!
    }

    /** Polls [what], running what the ViewModel posted to the main looper in between. */
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(20_000) { ShadowLooper.idleMainLooper(); what() }
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /** Shown inside the git pane's dialog, where the shell's snackbar goes while it is open. */
    private fun inPane(text: String) =
        rule.onAllNodes(hasText(text, substring = true) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()
    /**
     * Scrolls first, because the target may sit below the visible part of the pane.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text)
    private fun openPane() = rule.onNodeWithContentDescription("Git").performClick()
    /**
     * isSelectable picks out the selectable row among the nodes showing the same name.
     */
    private fun repoRow(name: String) = rule.onNode(hasText(name) and isSelectable())

    /** Launches, clones the remote through the ViewModel and opens the git pane on it. */
    private fun cloned(block: (ActivityScenario<MainActivity>, ShellViewModel, File) -> Unit) = launch().use { s ->
        val vm = s.vm()
        vm.cloneRepository(url)
        // A non-null status together with a false isWorking means the clone and its first read
        // have both finished.
        waitFor { vm.state.value.git.status != null && !vm.state.value.git.isWorking }
        openPane()
        // activeRepo is the path of the local clone, which the block then edits directly.
        block(s, vm, File(vm.state.value.git.activeRepo!!))
    }

    @Test
    fun job1CloneByUrlListsActivatesOpensAndRefusesASecondClone() = launch().use { s ->
        val vm = s.vm()
        openPane()
        type("Clone URL", url)
        click("Clone")
        // The clone is named "remote", from the URL's last segment without ".git", and becomes the
        // workspace.
        waitFor { vm.state.value.workspace != null && vm.state.value.git.status != null }
        repoRow("remote").assertIsSelected()
        assertEquals(listOf("remote"), vm.state.value.git.repos.map { File(it).name })
        assertEquals("remote", vm.state.value.workspace!!.name)
        // Cloning the same URL a second time is refused with a message.
        click("Clone")
        waitFor { shows("remote is already cloned.") }
    }

    @Test
    fun job2StatusListsChangesByKindAndTheLogNewestFirst() = cloned { _, vm, repo ->
        repo.resolve("docs/a.txt").appendText("delta\n")
        repo.resolve("docs/b.txt").delete()
        repo.resolve("docs/new.txt").writeText("new\n")
        repoRow("remote").performClick() // picking the repository reads it again
        waitFor { shows("docs/new.txt") && shows("Third") }
        listOf("Modified", "docs/a.txt", "Removed", "docs/b.txt", "Untracked", "Third", "First")
            .forEach { rule.onNodeWithText(it).assertExists() }
        // The changes come back in the order a, b, new, each tagged with its kind.
        val kinds = vm.state.value.git.status!!.changes.map { it.path to it.kind }
        assertEquals(
            listOf("docs/a.txt" to GitChange.Kind.MODIFIED, "docs/b.txt" to GitChange.Kind.REMOVED,
                "docs/new.txt" to GitChange.Kind.UNTRACKED),
            kinds,
        )
        // The log lists commits newest first.
        assertEquals(listOf("Third", "Second", "First"), vm.state.value.git.log.map { it.subject })
    }

    @Test
    fun job3DiffShowsHunkLinesAndWordsUnifiedThenSideBySide() = cloned { s, vm, repo ->
        repo.resolve("docs/a.txt").writeText("zero\nalpha\nbeta changed\ngamma\n")
        repoRow("remote").performClick()
        waitFor { shows("docs/a.txt") }
        click("docs/a.txt")
        waitFor { shows("@@ -1,3 +1,4 @@") }
        rule.onNodeWithText("beta").assertExists()
        val words = rule.onNodeWithText("beta changed").fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().spanStyles
        // The word-level highlight on "beta changed" spans characters 4 to 12, which is "
        // changed".
        assertEquals(listOf(4 to 12), words.map { it.start to it.end })
        // The unified view shows the unchanged line alpha only once.
        rule.onAllNodesWithText("alpha").assertCountEquals(1)

        // A wide window shows the same diff side by side, unchanged lines on both sides.
        RuntimeEnvironment.setQualifiers("w900dp-h1600dp")
        // Recreating with the wide qualifiers switches to side-by-side columns, so alpha appears
        // twice.
        s.recreate()
        waitFor { shows("@@ -1,3 +1,4 @@") }
        rule.onAllNodesWithText("alpha").assertCountEquals(2)
        // gamma is old line 3, new line 4: the right column carries the new number.
        rule.onNodeWithText("4").assertExists()

        // System back leaves the diff first, and the pane stays open.
        Espresso.pressBack()
        waitFor { shows("Repositories") }
        assertNull(vm.state.value.git.diff)
    }

    @Test
    fun job4CommitAsTheIdentityRefuseEmptyPushAndReportRejection() = cloned { _, vm, repo ->
        type("Name", "Ada")
        type("Email", "ada@example.org")
        click("Save identity")
        // Once the identity is saved, a commit without a message is refused with a message inside
        // the pane.
        repo.resolve("docs/b.txt").writeText("two\n")
        click("Commit")
        waitFor { inPane("A commit needs a message.") }
        type("Commit message", "Edit b")
        click("Commit")
        waitFor { vm.state.value.git.log.firstOrNull()?.subject == "Edit b" }
        // The new head commit carries the saved name as its author.
        assertEquals("Ada", vm.state.value.git.log.first().author)

        repo.resolve("docs/b.txt").writeText("three\n")
        type("Commit message", "Push b")
        click("Commit and push")
        waitFor { inPane(" to main") }
        // "Commit and push" reports something containing " to main", and the remote's newest
        // commit is now "Push b".
        Git.open(remote).use { assertEquals("Push b", it.log().setMaxCount(1).call().first().shortMessage) }

        // Moving the remote on from another clone makes the next push from the app
        // non-fast-forward.
        pushElsewhere("other.txt", "Elsewhere")
        repo.resolve("docs/b.txt").writeText("four\n")
        type("Commit message", "Late")
        click("Commit and push")
        waitFor { shows("Push rejected") }
        // The rejected push leaves the remote's head at the other clone's commit.
        Git.open(remote).use { assertEquals("Elsewhere", it.log().setMaxCount(1).call().first().shortMessage) }
    }

    @Test
    fun job5PullBringsTheRemoteCommitAndRefreshesTheTree() = cloned { _, vm, _ ->
        pushElsewhere("pulled.txt", "Elsewhere")
        click("Pull")
        // Pull brings the remote commit into the log, and the refreshed tree lists the new file.
        waitFor { vm.state.value.git.log.firstOrNull()?.subject == "Elsewhere" }
        waitFor { shows("pulled.txt") }
    }

    @Test
    fun job6CheckoutTheOtherBranchFromOrigin() = cloned { _, vm, _ ->
        type("Branch", "topic")
        // Checking out "topic" takes the branch from origin. Afterwards both branches are listed,
        // the tree shows topic.txt, and the selectable row named topic is selected.
        click("Checkout")
        waitFor { vm.state.value.git.status?.branch == "topic" }
        assertEquals(listOf("main", "topic"), vm.state.value.git.branches)
        waitFor { shows("topic.txt") }
        repoRow("topic").assertIsSelected()
    }

    @Test
    fun job7CredentialsAreSavedShownHandedToJGitAndForgotten() {
        val seen = mutableListOf<String>()
        // Binding to port 0 on loopback picks a free port. Every request is answered with 401 and
        // a Basic challenge, and any Authorization header is recorded.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Asks for Basic credentials and keeps what comes back.
            createContext("/") { ex ->
                ex.requestHeaders.getFirst("Authorization")?.let { synchronized(seen) { seen += it } }
                ex.responseHeaders.add("WWW-Authenticate", "Basic realm=\"git\"")
                // A response length of -1 sends the 401 with no body.
                ex.sendResponseHeaders(401, -1)
                ex.close()
            }
            start()
        }
        // The loopback address literal is the key the token is saved under and the host of the
        // clone URL.
        val host = server.address.address.hostAddress!!
        try {
            launch().use { s ->
                val vm = s.vm()
                openPane()
                type("Host", host)
                type("Username", "ada")
                type("Token", "s3cret")
                click("Save token")
                waitFor { shows("Token saved for $host as ada") }
                rule.onNodeWithContentDescription("Back").performClick()
                openPane()
                type("Host", host)
                // After going back and reopening the pane, typing the host shows the saved entry
                // again.
                waitFor { shows("Token saved for $host as ada") }

                // The clone must fail because the server always answers 401, but the saved
                // credentials must have been sent in reply to the challenge.
                vm.cloneRepository("http://$host:${server.address.port}/private.git")
                waitFor { inPane("Clone failed") }
                // The expected header is "Basic " followed by the base64 of "ada:s3cret".
                val basic = "Basic " + Base64.getEncoder().encodeToString("ada:s3cret".toByteArray())
                // The server thread adds to seen, so it is read under the same lock.
                assertTrue(synchronized(seen) { basic in seen })

                click("Forget")
                waitFor { !shows("Token saved for") }
                // After Forget, no username is stored for the host.
                assertNull(vm.gitCredentialUsername(host))
            }
        } finally {
            // The server is stopped even if an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun folderNamesComeFromTheUrlWithoutGitInSafeCharactersAndOnlyRepositoriesAreListed() {
        // The name drops a trailing slash and ".git", and an empty URL gives "repo".
        assertEquals("remote", GitService.nameFromUrl("file:///tmp/x/remote.git/"))
        assertEquals("project", GitService.nameFromUrl("https://example.org/u/project.git"))
        assertEquals("repo", GitService.nameFromUrl(""))
        val git = GitService(ctx)
        val dir = runBlocking { git.clone(url, "../My Repo!") }.getOrThrow()
        // The requested name "../My Repo!" ends up as My-Repo inside reposDir, not outside it.
        assertEquals(File(git.reposDir(), "My-Repo"), dir)
        // A plain folder with no repository in it is left out of the list.
        File(git.reposDir(), "plain").mkdirs()
        assertEquals(listOf(dir), git.repositories())
    }
}
