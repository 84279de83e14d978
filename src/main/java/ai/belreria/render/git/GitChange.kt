package ai.belreria.render.git

/** A changed file, by its path relative to the working tree. */
data class GitChange(val path: String, val kind: Kind) {
    enum class Kind { MODIFIED, ADDED, REMOVED, UNTRACKED, CONFLICT }
}
