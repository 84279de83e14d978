package ai.belreria.render

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import ai.belreria.render.data.UriResolver
import ai.belreria.render.ui.theme.FoldRenderTheme
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.io.File

/**
 * Single-activity host. The ViewModel outlives activity recreation on fold/unfold, so the open
 * document is kept.
 */
class MainActivity : ComponentActivity() {
    private val viewModel: ShellViewModel by viewModels()

    // True while a vertical folding feature separates the display.
    private val hingeSeparating = MutableStateFlow(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The PNG export draws a whole off-screen page; WebView draws only the visible part unless
        // this is set before the first WebView exists.
        WebView.enableSlowWholeDocumentDraw()
        observeFoldState()
        // A recreated activity (fold, unfold) keeps the ViewModel's document, so only a fresh
        // start handles the launch intent.
        if (savedInstanceState == null) handleIntent(intent)
        viewModel.restoreLastDocument()

        setContent {
            val state by viewModel.state.collectAsStateWithLifecycle()
            val separating by hingeSeparating.collectAsState()
            FoldRenderTheme(
                themeMode = state.settings.themeMode,
                fontScale = state.settings.fontScale,
                serif = state.settings.serif,
            ) {
                FoldRenderContent(
                    hostActivity = this,
                    separating = separating,
                    state = state,
                    viewModel = viewModel,
                    onFollowLink = { followLink(it) },
                    onUpdateSettings = { viewModel.updateSettings(it) },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored launch intent so that `intent` points at the newest one from here
        // on.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun observeFoldState() {
        lifecycleScope.launch {
            // Collection stops below STARTED and resumes on restart, so updates are not received
            // while the activity is stopped.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                WindowInfoTracker.getOrCreate(this@MainActivity)
                    .windowLayoutInfo(this@MainActivity)
                    .collect { layout ->
                        hingeSeparating.value = layout.displayFeatures
                            .filterIsInstance<FoldingFeature>()
                            .any { it.isSeparating && it.orientation == FoldingFeature.Orientation.VERTICAL }
                    }
            }
        }
    }

    private fun handleIntent(intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_VIEW -> intent.data?.let {
                // An OAuth redirect is consumed here instead of being opened as a document.
                if (!viewModel.handleGitHubOAuthRedirect(it)) viewModel.open(it, true)
            }
            Intent.ACTION_SEND -> {
                // API 33 adds a type-checked overload. Older releases only have the untyped call,
                // which is deprecated.
                val stream = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                }
                // A shared stream takes priority. The return skips EXTRA_TEXT even when both are
                // present.
                if (stream != null) {
                    viewModel.open(stream, false)
                    return
                }

                // Shared plain text is written to a cache file and opened as Markdown.
                intent.getStringExtra(Intent.EXTRA_TEXT)?.let { text ->
                    val name = (intent.getStringExtra(Intent.EXTRA_SUBJECT) ?: "Shared text")
                        .replace(Regex("[^A-Za-z0-9 ._-]"), "_")
                    // Same subject means same file, so a later share overwrites an earlier one.
                    // For example, the subject "Notes/2: draft" becomes "shared/Notes_2_
                    // draft.md".
                    val shared = File(cacheDir, "shared/$name.md").apply {
                        parentFile?.mkdirs()
                        writeText(text)
                    }
                    viewModel.open(Uri.fromFile(shared), false, remember = false)
                }
            }
        }
    }

    // Links are resolved against the open document: relative targets open inside the reader;
    // absolute targets, or ones that don't resolve, are handed to another app.
    private fun followLink(target: String) {
        val resolved = UriResolver.resolve(viewModel.state.value.document?.uri, target)
        // Only a target that resolves and is relative stays in the reader.
        if (resolved != null && !UriResolver.isAbsolute(target)) {
            viewModel.open(Uri.parse(resolved), false)
            return
        }
        // If resolution fails, the raw target is still offered to other apps.
        val externalUri = resolved ?: target
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(externalUri)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(
                this,
                "Nothing on this device can open $externalUri",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

}
