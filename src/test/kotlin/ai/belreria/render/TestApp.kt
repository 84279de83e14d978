package ai.belreria.render

import android.app.Application
import androidx.lifecycle.ViewModelProvider

/**
 * The tests' Application (robolectric.properties). Robolectric makes a new Application for every test, but
 * AndroidViewModelFactory keeps the first one in a static field, so every later test's ShellViewModel would
 * read the first test's prefs and files. Clearing it here gives each test its own.
 */
class TestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}
