/*
 * Drives GitHub sign-in from MainActivity's Git pane against a GitHubStub server, whose URL
 * reaches the app through the GitHubOAuth.BASE_PROPERTY system property. The stub's clock is
 * SystemClock.uptimeMillis, which only moves as the paused main looper is advanced, so stepUntil
 * advances the app's polling delays and the stub's code expiry together. Each test calls start
 * first, and tearDown closes the activity, stops the stub and clears the property. The cases cover
 * the device-code flow, the browser redirect with its state check, denied, slowed and expired
 * codes, a kept client id and sign-out.
 */
package ai.belreria.render

import ai.belreria.render.git.GitCredentials
import ai.belreria.render.git.GitHubOAuth
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.GitHubStub

/** GitHub sign-in from the git panel against the stand-in on 127.0.0.1, which runs on the app's clock. */
@RunWith(RobolectricTestRunner::class)
class GitHubSignInTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var stub: GitHubStub
    /**
     * Null once closed, so close can run again from tearDown after a test already closed the
     * activity.
     */
    private var controller: ActivityController<MainActivity>? = null

    private fun start(expiresIn: Int = 60) {
        stub = GitHubStub(interval = 1, expiresIn = expiresIn, clock = SystemClock::uptimeMillis).start()
        // Set before the activity is built and before any sign-in starts.
        System.setProperty(GitHubOAuth.BASE_PROPERTY, stub.url)
        launch()
    }

    private fun launch() {
        // setup takes the activity through create, start and resume, and the Git pane is then
        // opened by its content description.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        rule.onNodeWithContentDescription("Git").performClick()
    }

    private fun close() {
        // Runs the lifecycle down in order, then idles the looper so work posted during teardown
        // finishes before a relaunch or stub.stop.
        controller?.pause()?.stop()?.destroy()
        controller = null
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() {
        close()
        stub.stop()
        System.clearProperty(GitHubOAuth.BASE_PROPERTY)
    }

    /**
     * Scrolls first because the pane's controls may lie below the visible area.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Same owner, so the provider returns the ViewModel the activity already uses, and its current
     * GitHub state is read.
     */
    private fun gitHub() = ViewModelProvider(controller!!.get())[ShellViewModel::class.java].state.value.gitHub

    /** Moves the app's clock (its polling delays, the stand-in's expiry) on until [done]. */
    private fun stepUntil(done: () -> Boolean) = rule.waitUntil(20_000) {
        // Each check moves the clock 100 ms and runs the tasks due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        done()
    }

    private fun setClientId() {
        rule.onNodeWithText("OAuth client id").performScrollTo().performTextInput("client-1")
        click("Save")
    }

    /** Starts the device flow and returns the user code the stand-in issued, once it shows. */
    private fun deviceSignIn(): String {
        // Grants made earlier in the test are excluded, so the single new key is the user code
        // this flow obtained; single fails if none or more than one appeared.
        val old = stub.grants.keys.toSet()
        click("Sign in with device code")
        stepUntil { (stub.grants.keys - old).any(::shows) }
        return (stub.grants.keys - old).single()
    }

    /**
     * Submits the form a user would send on the device page and returns the stub's reply text.
     */
    private fun approve(code: String, action: String) = (URL("${stub.url}/login/device").openConnection() as HttpURLConnection).run {
        doOutput = true
        outputStream.use { it.write("user_code=$code&action=$action".toByteArray()) }
        inputStream.bufferedReader().readText().also { disconnect() }
    }

    private fun redirect(uri: String) {
        // newIntent hands the callback URI to the running activity, as when the browser redirects
        // back.
        controller!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }

    @Test
    fun clientIdIsAskedForThenKeptAfterRestart() {
        start()
        click("Sign in with device code")
        rule.onNodeWithText("Add a GitHub OAuth client id first.").assertExists()
        click("Sign in with browser")
        rule.onNodeWithText("Add a GitHub OAuth client id first.").assertExists()
        setClientId()
        // Closing and relaunching shows that the saved client id survives a new activity, and the
        // next grant carries it.
        close()
        launch()
        rule.onNodeWithText("OAuth client id (set)").assertExists()
        deviceSignIn()
        assertEquals("client-1", stub.grants.values.single().clientId)
    }

    @Test
    fun deviceCodeApprovedSignsInAndStoresTheCredential() {
        start()
        setClientId()
        val code = deviceSignIn()
        rule.onNodeWithText("${stub.url}/login/device").assertExists()
        // Approving lets a later poll obtain a token, after which the account name shows and the
        // credential is kept under the github.com key.
        assertEquals("Device authorized.", approve(code, "approve"))
        stepUntil { shows("Signed in as stand-in-user") }
        val entry = GitCredentials(app).get("github.com")!!
        assertEquals("stand-in-user", entry.username)
        // The stored token is the one the stand-in issued: its user endpoint knows it.
        val user = (URL("${stub.url}/api/v3/user").openConnection() as HttpURLConnection)
            .apply { setRequestProperty("Authorization", "Bearer ${entry.token}") }
        assertEquals("{\"login\":\"stand-in-user\"}", user.inputStream.bufferedReader().readText())
    }

    @Test
    fun browserRedirectSignsInAndBadRedirectsFail() {
        start()
        setClientId()
        click("Sign in with browser")
        val authorize = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, authorize.action)
        // Redirects are not followed, so the Location header holds the callback URI the stub would
        // send the browser to, and the test can pass it to the app directly.
        val location = (URL(authorize.dataString).openConnection() as HttpURLConnection)
            .apply { instanceFollowRedirects = false }.getHeaderField("Location")
        redirect(location)
        stepUntil { shows("Signed in as stand-in-user") }
        // The state is used up, so the same redirect again is not ours.
        redirect(location)
        stepUntil { gitHub().phase == GitHubAuthState.Phase.Error }
        click("Sign in with browser")
        // A fresh sign-in issues a new state, which the error callback must carry to be accepted;
        // the plus signs in the description decode to spaces.
        val state = shadowOf(app).nextStartedActivity.data!!.getQueryParameter("state")
        redirect("ai.belreria.render://oauth/callback?error=access_denied&error_description=Access+denied+by+the+user&state=$state")
        stepUntil { gitHub().phase == GitHubAuthState.Phase.Error && shows("Access denied by the user") }
    }

    @Test
    fun deniedOrExpiredCodeEndsInErrorAndSlowDownWidensThePolls() {
        start(expiresIn = 8)
        setClientId()
        // Denial ends the first flow. The stub then tells the second flow to slow down, and that
        // flow is left to run until its short expiry passes.
        approve(deviceSignIn(), "deny")
        stepUntil { shows("The authorization request was denied.") }
        assertEquals(GitHubAuthState.Phase.Error, gitHub().phase)
        stub.slowDown(deviceSignIn())
        stepUntil { gitHub().phase == GitHubAuthState.Phase.Error }
        // At the old pace the poll after slow_down would be too soon again.
        assertEquals(listOf("slow_down", "authorization_pending", "expired_token"), stub.answers.takeLast(3))
        rule.onNodeWithText("The device code has expired.").assertExists()
    }

    @Test
    fun signOutForgetsTheCredential() {
        // A credential stored before launch makes the pane show the account without any sign-in.
        GitCredentials(app).put("github.com", "stand-in-user", "gho_kept")
        start()
        rule.onNodeWithText("Account: stand-in-user").assertExists()
        click("Sign out")
        assertNull(GitCredentials(app).get("github.com"))
        rule.onNodeWithText("Account: stand-in-user").assertDoesNotExist()
    }
}
