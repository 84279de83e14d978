package ai.belreria.render

import ai.belreria.render.git.GitCommit
import ai.belreria.render.git.GitStatus

/**
 * Git UI state. `isWorking` is set while an action runs; `diff` is the diff
 * currently selected for display.
 */
data class GitUiState(
    val repos: List<String> = emptyList(),
    val activeRepo: String? = null,
    val status: GitStatus? = null,
    val log: List<GitCommit> = emptyList(),
    val branches: List<String> = emptyList(),
    val isWorking: Boolean = false,
    val diff: DiffTarget? = null,
) {
    /** Active repo's display name — the last path segment of its dir, or null when no repo is active. */
    val activeName: String? get() = activeRepo?.substringAfterLast('/')
}
