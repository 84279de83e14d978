package ai.belreria.render.git

/** The working tree of a repository: its branch, how far it is from its upstream, and what changed. */
data class GitStatus(
    val branch: String,
    val ahead: Int,
    val behind: Int,
    val changes: List<GitChange>,
    val remoteUrl: String?,
)
