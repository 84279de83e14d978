package ai.belreria.render.ui

import ai.belreria.render.GitHubAuthState
import ai.belreria.render.PushState
import ai.belreria.render.ShellViewModel
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/** GitHub sign-in: the client id, the device-code and browser flows, and the signed-in account. */
@Composable
fun GitHubSection(gitHub: GitHubAuthState, viewModel: ShellViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("GitHub", style = MaterialTheme.typography.titleSmall)
        if (gitHub.clientIdEditable) {
            var clientId by rememberSaveable { mutableStateOf("") }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = clientId,
                    onValueChange = { clientId = it },
                    label = { Text(if (gitHub.oauthConfigured) "OAuth client id (set)" else "OAuth client id") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { viewModel.setGitHubClientId(clientId) }, enabled = clientId.isNotBlank()) {
                    Text("Save")
                }
            }
        }
        gitHub.username?.let { Text("Account: $it") }
        // While a flow runs only cancel is offered, so two flows never race for the state.
        val running = gitHub.phase == GitHubAuthState.Phase.Requesting ||
            gitHub.phase == GitHubAuthState.Phase.AwaitingUser
        if (running) {
            gitHub.userCode?.let {
                SelectionContainer { Text(it, style = MaterialTheme.typography.headlineSmall, fontFamily = FontFamily.Monospace) }
            }
            gitHub.verificationUri?.let { SelectionContainer { Text(it) } }
            OutlinedButton(onClick = viewModel::cancelGitHubLogin) { Text("Cancel") }
        } else {
            OutlinedButton(onClick = viewModel::startGitHubDeviceLogin) { Text("Sign in with device code") }
            OutlinedButton(onClick = viewModel::startGitHubLogin) { Text("Sign in with browser") }
            if (gitHub.username != null) TextButton(onClick = viewModel::signOutGitHub) { Text("Sign out") }
        }
        gitHub.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

/** The push endpoint: a switch, and while it is on the URL, the token and a command that sends a file. */
@Composable
fun PushSection(push: PushState, viewModel: ShellViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth()
                .toggleable(push.enabled, role = Role.Switch, onValueChange = viewModel::setPushServerEnabled),
        ) {
            Text("Receive files over the network", Modifier.weight(1f))
            Switch(checked = push.enabled, onCheckedChange = null)
        }
        if (push.enabled && push.url != null && push.token != null) {
            SelectionContainer {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(push.url)
                    Text("Token: ${push.token}", fontFamily = FontFamily.Monospace)
                    Text(
                        "curl -T notes.md -H \"Authorization: Bearer ${push.token}\" ${push.url}/",
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
