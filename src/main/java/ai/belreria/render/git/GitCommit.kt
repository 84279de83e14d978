package ai.belreria.render.git

/** One entry of the log: [timestamp] is the author time in epoch milliseconds. */
data class GitCommit(
    val hash: String,
    val shortHash: String,
    val subject: String,
    val author: String,
    val timestamp: Long,
)
