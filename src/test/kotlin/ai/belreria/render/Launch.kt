package ai.belreria.render

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: launches [MainActivity] as Android would, with its real ViewModel, with no intent or
 * with an ACTION_VIEW intent for `-Dopen=<file>`, lets it settle, writes a PNG of the window and prints the
 * Compose semantics tree.
 *
 *   mvn -q test -Dtest=Launch [-Dopen=/path/file.md] [-Dshot=target/launch.png] [-Dqualifiers=w900dp-h600dp]
 *
 * Surefire's default includes (Test*, *Test, *Tests, *TestCase) do not match "Launch", so `mvn test` never runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun launch() {
        System.getProperty("qualifiers")?.let { RuntimeEnvironment.setQualifiers(it) }
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("open")?.takeIf { it.isNotEmpty() }?.let {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(File(it).absoluteFile))
        }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            rule.waitForIdle()
            Thread.sleep(500)
            rule.waitForIdle()
            val out = File(System.getProperty("shot") ?: "target/launch.png").absoluteFile
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                out.parentFile?.mkdirs()
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("screenshot: $out")
            println(rule.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
        }
    }
}
