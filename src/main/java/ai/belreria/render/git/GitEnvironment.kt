package ai.belreria.render.git

import android.content.Context
import java.io.File
import org.eclipse.jgit.lib.Config
import org.eclipse.jgit.storage.file.FileBasedConfig
import org.eclipse.jgit.util.FS
import org.eclipse.jgit.util.SystemReader

/**
 * Points JGit at the app's own storage. By default it looks for `~/.gitconfig` under `user.home`
 * (unset on Android) and asks a `git` executable where the system config lives; here the user,
 * system and JGit configs are all files in [homeDir], so no config outside the app is ever read.
 */
object GitEnvironment {

    fun reposDir(context: Context): File = File(context.filesDir, "repos").apply { mkdirs() }

    fun homeDir(context: Context): File = File(context.filesDir, "git-home").apply { mkdirs() }

    /** Safe to call again; the last context's storage wins. */
    @Synchronized
    fun ensure(context: Context) {
        val home = homeDir(context)
        FS.DETECTED.setUserHome(home)
        val current = SystemReader.getInstance()
        // Wrap the platform reader only once; a second ensure replaces our own wrapper.
        val base = (current as? AppReader)?.base ?: current
        SystemReader.setInstance(AppReader(base, home))
    }

    private class AppReader(val base: SystemReader, private val home: File) : SystemReader() {
        override fun getHostname(): String = base.hostname
        override fun getenv(variable: String): String? = base.getenv(variable)
        override fun getProperty(key: String): String? = base.getProperty(key)
        override fun getCurrentTime(): Long = base.currentTime
        override fun getTimezone(time: Long): Int = base.getTimezone(time)
        override fun openUserConfig(parent: Config?, fs: FS): FileBasedConfig =
            FileBasedConfig(parent, File(home, ".gitconfig"), fs)
        override fun openSystemConfig(parent: Config?, fs: FS): FileBasedConfig =
            FileBasedConfig(parent, File(home, "gitconfig-system"), fs)
        override fun openJGitConfig(parent: Config?, fs: FS): FileBasedConfig =
            FileBasedConfig(parent, File(home, "jgit-config"), fs)
    }
}
