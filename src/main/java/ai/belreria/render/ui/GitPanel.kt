/*
 * Draws the git pane from three state objects and sends every action to ShellViewModel; nothing
 * here changes repository state itself. When git.diff is set, the whole body becomes a DiffView.
 * Otherwise the body is a scrolling column of sections under a fixed header. Each section keeps
 * its typed text in rememberSaveable or remember state and forwards trimmed values only when a
 * button is pressed.
 */
package ai.belreria.render.ui

import ai.belreria.render.GitHubAuthState
import ai.belreria.render.GitUiState
import ai.belreria.render.PushState
import ai.belreria.render.ShellViewModel
import ai.belreria.render.git.GitCommit
import ai.belreria.render.git.GitStatus
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

/**
 * The git pane: the cloned repositories, the active one's status, branches and log, commit and
 * pull, clone by URL, credentials and the commit identity, then the GitHub and push sections.
 * A tap on a changed file replaces all of it with that file's diff until Back. Results and
 * errors reach the user as the shell's snackbar, through the ViewModel.
 */
@Composable
fun GitPanel(
    git: GitUiState,
    gitHub: GitHubAuthState,
    push: PushState,
    sideBySide: Boolean,
    viewModel: ShellViewModel,
    onClose: () -> Unit,
) {
    // Read once, so the title, the Back action and the body all agree on whether a diff is
    // showing.
    val target = git.diff
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back leaves the diff first, and only then the pane.
            IconButton(onClick = { if (target != null) viewModel.closeDiff() else onClose() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            // The title prefers the diff's path, then the active repository's name, then "Git".
            Text(target?.path ?: git.activeName ?: "Git", style = MaterialTheme.typography.titleMedium)
        }
        // The bar sits above the diff and the sections alike. Nothing in this pane disables its
        // buttons while work runs.
        if (git.isWorking) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (target != null) {
            // weight(1f) gives the diff all the height left under the header and progress bar.
            DiffView(target.diff, sideBySide, Modifier.weight(1f))
        } else {
            // The scroll is inside the weighted column, so only the sections scroll and the header
            // stays put.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                RepositorySection(git, viewModel, onClose)
                git.status?.let { StatusSection(it, viewModel) }
                // Status appears whenever git.status is non-null, but commit, branches and log
                // need an active repository.
                if (git.activeRepo != null) {
                    CommitSection(viewModel)
                    BranchSection(git, viewModel)
                    LogSection(git.log)
                }
                // Credentials and identity are not tied to a repository, so they show even when
                // none is cloned.
                CredentialsSection(viewModel)
                IdentitySection(viewModel)
                HorizontalDivider()
                GitHubSection(gitHub, viewModel)
                HorizontalDivider()
                PushSection(push, viewModel)
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    // The top padding adds to the column's 8.dp spacing, which sets each section apart from the
    // one before it.
    Text(text, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
}

/** A single-line field that takes the row's remaining width, followed by its action. */
@Composable
private fun FieldWithAction(value: String, onValue: (String) -> Unit, label: String, action: String, onAction: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The field takes the width the button leaves. The button stays disabled while the value
        // is blank, so a blank value is never forwarded.
        OutlinedTextField(value, onValue, Modifier.weight(1f), label = { Text(label) }, singleLine = true)
        TextButton(onClick = onAction, enabled = value.isNotBlank()) { Text(action) }
    }
}

@Composable
private fun RepositorySection(git: GitUiState, viewModel: ShellViewModel, onClose: () -> Unit) {
    SectionTitle("Repositories")
    // Only the last path segment is shown, but selection compares full paths, so two repositories
    // with the same folder name still select separately.
    for (path in git.repos) {
        Text(
            text = path.substringAfterLast('/'),
            fontWeight = if (path == git.activeRepo) FontWeight.Bold else null,
            modifier = Modifier.fillMaxWidth()
                .selectable(path == git.activeRepo) { viewModel.selectRepository(path) }
                .padding(vertical = 6.dp),
        )
    }
    if (git.activeRepo != null) {
        // The pane closes after switching, so the workspace it opens is visible.
        OutlinedButton(onClick = { viewModel.browseRepository(); onClose() }) { Text("Browse as workspace") }
    }
    var url by rememberSaveable { mutableStateOf("") }
    // The URL is trimmed when sent, and the field is not cleared afterwards.
    FieldWithAction(url, { url = it }, "Clone URL", "Clone") { viewModel.cloneRepository(url.trim()) }
}

@Composable
private fun StatusSection(status: GitStatus, viewModel: ShellViewModel) {
    SectionTitle("Status")
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "On ${status.branch} · ${status.ahead} ahead, ${status.behind} behind",
            modifier = Modifier.weight(1f),
        )
        OutlinedButton(onClick = viewModel::pull) { Text("Pull") }
    }
    if (status.changes.isEmpty()) Text("Nothing to commit.")
    // Kinds keep their declaration order; paths stay sorted as the service returns them.
    for ((kind, changes) in status.changes.groupBy { it.kind }.toSortedMap()) {
        // The heading is the kind's name lowercased with its first letter capitalised.
        Text(kind.name.lowercase().replaceFirstChar { it.uppercase() }, style = MaterialTheme.typography.labelLarge)
        for (change in changes) {
            Text(
                change.path,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.fillMaxWidth().clickable { viewModel.showDiff(change.path) }.padding(vertical = 6.dp),
            )
        }
    }
}

@Composable
private fun CommitSection(viewModel: ShellViewModel) {
    // Both buttons send the same untrimmed message and differ only in the push flag. Neither
    // checks for a blank message or clears the field.
    var message by rememberSaveable { mutableStateOf("") }
    OutlinedTextField(message, { message = it }, Modifier.fillMaxWidth(), label = { Text("Commit message") })
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { viewModel.commit(message, push = false) }) { Text("Commit") }
        OutlinedButton(onClick = { viewModel.commit(message, push = true) }) { Text("Commit and push") }
    }
}

@Composable
private fun BranchSection(git: GitUiState, viewModel: ShellViewModel) {
    SectionTitle("Branches")
    // The current branch is the one git.status names. Without a status, no branch is bold and none
    // is selected.
    for (branch in git.branches) {
        Text(
            text = branch,
            fontWeight = if (branch == git.status?.branch) FontWeight.Bold else null,
            modifier = Modifier.fillMaxWidth()
                .selectable(branch == git.status?.branch) { viewModel.checkout(branch) }
                .padding(vertical = 6.dp),
        )
    }
    // Only local branches are listed; a remote one is checked out by name, from origin.
    var other by rememberSaveable { mutableStateOf("") }
    // The typed name is trimmed and sent as is, whether or not it appears in the list above.
    FieldWithAction(other, { other = it }, "Branch", "Checkout") { viewModel.checkout(other.trim()) }
}

@Composable
private fun LogSection(log: List<GitCommit>) {
    SectionTitle("Log")
    // The formatter is built once and uses the default locale's short date and time. Date reads
    // commit.timestamp as milliseconds since the epoch.
    val format = remember { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT) }
    for (commit in log) {
        Column {
            Text(commit.subject)
            Text(
                "${commit.shortHash} · ${commit.author} · ${format.format(Date(commit.timestamp))}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun CredentialsSection(viewModel: ShellViewModel) {
    SectionTitle("Credentials")
    var host by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var token by rememberSaveable { mutableStateOf("") }
    // Read again for each host typed, and set by Save and Forget, so what is on file shows.
    var saved by remember(host) { mutableStateOf(viewModel.gitCredentialUsername(host.trim())) }
    OutlinedTextField(host, { host = it }, Modifier.fillMaxWidth(), label = { Text("Host") }, singleLine = true)
    OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Username") }, singleLine = true)
    OutlinedTextField(
        token, { token = it }, Modifier.fillMaxWidth(), label = { Text("Token") }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
    )
    // Shows the username on file for the trimmed host, or nothing when lookup returns null.
    saved?.let { Text("Token saved for ${host.trim()} as $it") }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Save forwards the token untrimmed, then clears the token field. It sets saved from the
        // typed username instead of reading it back.
        Button(
            onClick = {
                viewModel.saveGitCredentials(host.trim(), username.trim(), token)
                saved = username.trim()
                token = ""
            },
            enabled = host.isNotBlank() && username.isNotBlank() && token.isNotBlank(),
        ) { Text("Save token") }
        if (saved != null) {
            // Forget only appears while saved is non-null, and it clears saved so the notice and
            // the button both disappear.
            TextButton(onClick = { viewModel.forgetGitCredentials(host.trim()); saved = null }) { Text("Forget") }
        }
    }
}

@Composable
private fun IdentitySection(viewModel: ShellViewModel) {
    SectionTitle("Identity")
    // Both fields start empty and are not filled from any stored identity. Save is enabled only
    // when both are non-blank and sends trimmed values.
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
    OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
    OutlinedButton(
        onClick = { viewModel.setGitIdentity(name.trim(), email.trim()) },
        enabled = name.isNotBlank() && email.isNotBlank(),
    ) { Text("Save identity") }
}
