package ai.belreria.render

/** Absolute paths of the repositories known to [ShellViewModel.git]. */
internal fun ShellViewModel.repositoryPaths(): List<String> =
    git.repositories().map { it.absolutePath }
