package ai.belreria.render.ui

import ai.belreria.render.R
import ai.belreria.render.ShellState
import ai.belreria.render.ShellViewModel
import ai.belreria.render.data.ReaderSettings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

/**
 * The one screen of the shell: the workspace browser and the current document,
 * with the top app bar and a find-in-page bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("LongMethod")
@Composable
fun ShellScreen(
    state: ShellState,
    paneMode: PaneMode,
    viewModel: ShellViewModel,
    onFollowLink: (String) -> Unit,
    onSettingsChange: ((ReaderSettings) -> ReaderSettings) -> Unit,
) {
    val snackbar = remember { SnackbarHostState() }
    // Plain remember, so the settings and export sheets close on rotation, unlike showGit.
    var showSettings by remember { mutableStateOf(false) }
    // Export opens the in-app share sheet.
    var showExport by remember { mutableStateOf(false) }
    // File → Git. Lives here, above the mode split, so it works from either
    // pane mode and survives a rotation.
    var showGit by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Which pane is showing in Overlay mode: the workspace browser or the document.
    // Defaults to browser when no document is open yet.
    var showBrowser by rememberSaveable { mutableStateOf(state.document == null) }

    // A null uri means the picker was cancelled; nothing changes then. A picked file switches
    // Overlay mode to the document pane.
    val openDoc = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            viewModel.open(uri, true)
            showBrowser = false
        }
    }
    // Opening a folder switches to the browser so its contents are visible first.
    val openTree = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            viewModel.openWorkspace(uri)
            showBrowser = true
        }
    }
    val openTypes = remember { arrayOf("*/*") }

    // Keyed on the error value, so the snackbar appears once per distinct error. showSnackbar
    // suspends until the snackbar is dismissed or times out, and dismissError then resets the key
    // to null, so the same message arriving again shows again.
    LaunchedEffect(state.error) {
        state.error?.let { message ->
            snackbar.showSnackbar(message)
            viewModel.dismissError()
        }
    }

    // Renderer host, rebuilt when the find request, target line, reading width or the document
    // (the base of relative references) changes.
    val host = remember(state.find.request, state.targetLine, state.settings.readingWidthDp, state.document) {
        ShellScreenHost(state, viewModel, onFollowLink)
    }

    // Always false in SideBySide, whatever showBrowser holds. It is true only when the browser
    // covers the whole screen, and the find bar and document-specific actions are hidden then.
    // Without a workspace there is nothing to browse, so the document pane (or the empty state)
    // shows.
    val overlayShowingBrowser = paneMode == PaneMode.Overlay && showBrowser && state.workspace != null

    // In Overlay mode, back from a document returns to the workspace browser.
    BackHandler(enabled = paneMode == PaneMode.Overlay && !showBrowser && state.workspace != null) {
        showBrowser = true
    }
    // Without a workspace, back closes the open document.
    BackHandler(enabled = state.workspace == null && state.document != null) {
        // With no browser to return to, back clears the document and leaves the empty state.
        viewModel.closeDocument()
    }

    // The find bar sits in the same Column as the app bar, so the content padding grows while it
    // is open.
    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = { ShellTitle(overlayShowingBrowser, state) },
                    navigationIcon = {
                        ShellNavigation(paneMode, state, showBrowser, viewModel) {
                            showBrowser = true
                        }
                    },
                    actions = {
                        ShellActions(
                            state = state,
                            showBrowser = overlayShowingBrowser,
                            viewModel = viewModel,
                            onOpenGit = { showGit = true },
                            onOpenFile = { openDoc.launch(openTypes) },
                            onOpenFolder = { openTree.launch(null) },
                            onExport = { showExport = true },
                            onOpenSettings = { showSettings = true },
                        )
                    },
                )
                if (state.find.open && !overlayShowingBrowser) {
                    FindBar(
                        query = state.find.query,
                        active = state.find.activeIndex,
                        total = state.find.total,
                        onQueryChange = viewModel::setFindQuery,
                        onNext = viewModel::findNext,
                        onPrevious = viewModel::findPrevious,
                        onClose = viewModel::closeFind,
                    )
                }
            }
        },
        // While the git pane is open, its dialog shows the snackbar instead.
        snackbarHost = { if (!showGit) SnackbarHost(snackbar) },
    ) { padding ->
        val workspacePaneContent: @Composable (Modifier) -> Unit = { modifier ->
            WorkspacePane(
                modifier = modifier,
                state = state,
                viewModel = viewModel,
                onShowDocument = { showBrowser = false },
                onOpenFolder = { openTree.launch(null) },
            )
        }
        val documentPaneContent: @Composable (Modifier) -> Unit = { modifier ->
            DocumentPane(
                state = state,
                openDocument = openDoc,
                openTypes = openTypes,
                openTree = openTree,
                host = host,
            )(modifier)
        }
        // The Scaffold padding keeps the content below the top bar, including the find bar when it
        // is open.
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Branch order matters. Both SideBySide cases are tested before overlayShowingBrowser,
            // which already implies Overlay, so else means Overlay showing the document.
            when {
                // A workspace is open → docked sidebar + content.
                paneMode == PaneMode.SideBySide && state.workspace != null -> {
                    Row(Modifier.fillMaxSize()) {
                        Surface(
                            modifier = Modifier.width(320.dp).fillMaxHeight(),
                            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
                        ) {
                            workspacePaneContent(Modifier.fillMaxSize())
                        }
                        VerticalDivider()
                        // The document takes the width left after the 320 dp sidebar and the
                        // divider.
                        documentPaneContent(Modifier.weight(1f).fillMaxHeight())
                    }
                }
                // No workspace → document takes the full pane.
                paneMode == PaneMode.SideBySide -> {
                    documentPaneContent(Modifier.fillMaxSize())
                }
                overlayShowingBrowser -> {
                    workspacePaneContent(Modifier.fillMaxSize())
                }
                else -> {
                    documentPaneContent(Modifier.fillMaxSize())
                }
            }
        }
    }

    if (showGit) {
        // usePlatformDefaultWidth = false lets the Git pane fill the screen instead of the
        // platform's narrower dialog width.
        Dialog(
            // System back, like the pane's own Back, leaves a shown diff first.
            onDismissRequest = { if (state.git.diff != null) viewModel.closeDiff() else showGit = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                Box {
                    ShellGitPane(
                        state = state,
                        paneMode = paneMode,
                        viewModel = viewModel,
                        onBack = { showGit = false },
                    )
                    SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
                }
            }
        }
    }

    val currentDoc = state.document
    // The sheet needs a document. If the document becomes null, the sheet leaves composition even
    // though showExport is not reset.
    if (showExport && currentDoc != null) {
        ModalBottomSheet(onDismissRequest = { showExport = false }) {
            ExportSheet(
                doc = currentDoc,
                host = host,
                onMessage = { message -> scope.launch { snackbar.showSnackbar(message) } },
                onDismiss = { showExport = false },
            )
        }
    }

    if (showSettings) {
        ModalBottomSheet(onDismissRequest = { showSettings = false }) {
            ReadingSettingsSheet(
                settings = state.settings,
                onChange = onSettingsChange,
                modifier = Modifier.padding(bottom = 32.dp),
            )
        }
    }
}

/** Find-in-page bar with a query field, prev/next and close. */
@Composable
private fun FindBar(
    query: String,
    active: Int,
    total: Int,
    onQueryChange: (String) -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onClose: () -> Unit,
) {
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested each time the bar enters composition. That happens when
    // find opens, and again when returning from the browser in Overlay mode.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Surface(color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.weight(1f).focusRequester(focus),
                placeholder = { Text("Find") },
                singleLine = true,
            )
            Spacer(Modifier.width(8.dp))
            // `active` is 0-based; show 1-based ("2/5"), or "0/0" when there are no matches.
            Text(
                text = if (total == 0) "0/0" else "${active + 1}/$total",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            // Previous and next are disabled with zero matches, so activeIndex is never stepped
            // through an empty result set.
            IconButton(onClick = onPrevious, enabled = total > 0) { Icon(Icons.Default.KeyboardArrowUp, "Previous match") }
            IconButton(onClick = onNext, enabled = total > 0) { Icon(Icons.Default.KeyboardArrowDown, "Next match") }
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, "Close") }
        }
    }
}

@Composable
internal fun EmptyState(onOpenFile: () -> Unit, onOpenFolder: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.falcon_app_mark),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(0.3f),
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = "FoldRender",
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = "Open a file, or point the app at a folder — a cloned repo works " +
                "— and browse everything in it: markdown, source code, JSON, CSV, images, PDFs.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.fillMaxWidth(0.85f),
        )
        Spacer(Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = onOpenFile) {
                Text("Open file")
            }
            Button(onClick = onOpenFolder) {
                Text("Open folder")
            }
        }
    }
}

/** The app bar title: the workspace name over the browser, else the open document's name. */
@Composable
private fun ShellTitle(overlayShowingBrowser: Boolean, state: ShellState) {
    val title = if (overlayShowingBrowser) state.workspace?.name.orEmpty() else state.displayName
    Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * The app bar's navigation button, mirroring the back handlers: in Overlay mode it returns from
 * the document to the workspace browser; with no workspace it closes the document.
 */
@Composable
private fun ShellNavigation(
    paneMode: PaneMode,
    state: ShellState,
    showBrowser: Boolean,
    viewModel: ShellViewModel,
    onShowBrowser: () -> Unit,
) {
    if (paneMode == PaneMode.Overlay && !showBrowser && state.workspace != null) {
        IconButton(onClick = onShowBrowser) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Show files") }
    } else if (state.workspace == null && state.document != null) {
        IconButton(onClick = viewModel::closeDocument) { Icon(Icons.Default.Close, "Close document") }
    }
}

/**
 * The app bar actions. Find and export act on the document, so they show only while one is on
 * screen, and take the place of open folder there to keep the bar narrow. Find shows only where
 * the document's renderer supports it.
 */
@Composable
private fun ShellActions(
    state: ShellState,
    showBrowser: Boolean,
    viewModel: ShellViewModel,
    onOpenGit: () -> Unit,
    onOpenFile: () -> Unit,
    onOpenFolder: () -> Unit,
    onExport: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val documentShown = state.document != null && !showBrowser
    IconButton(onClick = onOpenFile) { Icon(AppIcons.Outline, "Open file") }
    if (!documentShown) IconButton(onClick = onOpenFolder) { Icon(AppIcons.FolderOpen, "Open folder") }
    if (documentShown) {
        if (state.document?.renderer?.supportsFind == true) {
            IconButton(onClick = viewModel::openFind) { Icon(Icons.Default.Search, "Find") }
        }
        IconButton(onClick = onExport) { Icon(Icons.Default.Share, "Export") }
    }
    IconButton(onClick = onOpenSettings) { Icon(AppIcons.TextSize, "Reading settings") }
    IconButton(onClick = onOpenGit) { Icon(AppIcons.Branch, "Git") }
}
