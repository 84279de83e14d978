package ai.belreria.render

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URI
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The push endpoint from the git panel, with real HTTP to its port on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class PushServerTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var viewModel: ShellViewModel

    @Before
    fun setUp() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The ViewModel comes from the activity's own ViewModelProvider, so the test reads the
        // same state the screen renders.
        scenario.onActivity { viewModel = ViewModelProvider(it)[ShellViewModel::class.java] }
        rule.onNodeWithContentDescription("Git").performClick()
    }

    @After
    fun tearDown() = scenario.close()

    /**
     * Each poll first advances the paused main looper by 50 ms so that posted work runs. Without
     * this step the condition could not turn true, and waitUntil would fail after five seconds.
     */
    private fun waitFor(done: () -> Boolean) = rule.waitUntil(5_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        done()
    }

    private fun toggle() = rule.onNodeWithText("Receive files over the network").performScrollTo().performClick()

    /**
     * Clicks the switch, then waits until the state reports the endpoint as enabled. The returned
     * PushState carries the url and token that the other tests use.
     */
    private fun turnOn(): PushState {
        toggle()
        rule.waitUntil { viewModel.state.value.push.enabled }
        return viewModel.state.value.push
    }

    /** PUTs [body] as [name] to the endpoint's port on 127.0.0.1; returns the status code. */
    private fun send(push: PushState, token: String?, name: String, body: String): Int =
        (URL("http://127.0.0.1:${URI(push.url!!).port}/$name").openConnection() as HttpURLConnection).run {
            requestMethod = "PUT"
            doOutput = true
            // A null token sends no Authorization header at all, which is a separate case from a
            // wrong token.
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
            outputStream.use { it.write(body.toByteArray()) }
            // Reading responseCode sends the request and blocks for the status. It does not throw
            // on 4xx replies, so 400 and 401 come back as plain numbers.
            responseCode.also { disconnect() }
        }

    @Test
    fun turningOnShowsUrlAndToken() {
        val push = turnOn()
        rule.onNodeWithText(push.url!!).assertExists()
        rule.onNodeWithText("Token: ${push.token}").assertExists()
        rule.onNodeWithText("curl -T notes.md -H \"Authorization: Bearer ${push.token}\" ${push.url}/").assertExists()
    }

    @Test
    fun fileSentWithTheTokenOpensInTheReader() {
        val push = turnOn()
        assertEquals(200, send(push, push.token, "notes.md", "# Pushed notes\n"))
        // The file reaches the ViewModel from the server's thread through the main looper.
        waitFor { viewModel.state.value.let { it.document != null || it.error != null } }
        assertNull(viewModel.state.value.error)
        // The document's uri is a file URI, so its path names the file the push wrote. Its name
        // and contents must match what was sent.
        val opened = File(viewModel.state.value.document!!.uri!!.path!!)
        assertEquals("notes.md", opened.name)
        assertEquals("# Pushed notes\n", opened.readText())
        rule.onNodeWithContentDescription("Back").performClick()
        // After going back from the reader, the pushed heading text must still be found somewhere
        // on the screen.
        waitFor { rule.onAllNodesWithText("Pushed notes").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun wrongTokenOrEmptyBodyIsRefused() {
        val push = turnOn()
        // A wrong token and a missing token are both refused with 401. With a valid token, an
        // empty body and an empty file name are both refused with 400.
        assertEquals(401, send(push, "wrong", "a.md", "# A\n"))
        assertEquals(401, send(push, null, "a.md", "# A\n"))
        assertEquals(400, send(push, push.token, "b.md", ""))
        assertEquals(400, send(push, push.token, "", "# No name\n"))
        // Lets any posted work settle before checking that none of the refused requests opened a
        // document.
        rule.waitForIdle()
        assertNull(viewModel.state.value.document)
    }

    @Test
    fun turningOffClosesThePortAndClearsTheEndpoint() {
        val push = turnOn()
        toggle()
        rule.waitUntil { !viewModel.state.value.push.enabled }
        // Turning the switch off resets push to a default PushState, which drops the url and
        // token.
        assertEquals(PushState(), viewModel.state.value.push)
        rule.onNodeWithText(push.url!!).assertDoesNotExist()
        // Connecting to the old port must fail, which shows that the listening socket was closed.
        assertTrue(runCatching { Socket("127.0.0.1", URI(push.url!!).port).close() }.isFailure)
    }
}
