/*
 * Launches MainActivity under Robolectric in a Chinese-locale, 411×891 dp xxhdpi configuration,
 * waits for the screen to settle, prints every text on it and saves the window as a PNG. When the
 * start.user property is set, a login session and optionally a selected robot are stored before
 * launch, so the activity finds them when it starts. The wait loop, text dump and screenshot all
 * run against the one launched scenario, which is closed at the end.
 */
package com.elnolin.esp32robot

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (mvn -B test -Dtest=AppScreenshot): runs the real MainActivity under
 * Robolectric, prints the texts on screen and writes target/screenshots/start.png. Optional:
 * -Dstart.user=alice -Dstart.password=alice123 starts logged in, -Dstart.robot=<device id> on that robot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w411dp-h891dp-xxhdpi")
class AppScreenshot {
    /**
     * An empty compose rule launches nothing itself; it attaches to whatever activity
     * ActivityScenario starts below.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // Without start.user the login and robot selection are skipped entirely; a missing
        // start.password becomes an empty string through orEmpty.
        System.getProperty("start.user")?.let { user ->
            val session = storeSession(user, System.getProperty("start.password").orEmpty())
            System.getProperty("start.robot")?.let { id ->
                val r = BackendClient.robots(appContext, session).first { it.deviceId == id }
                BackendClient.saveSelected(appContext, SelectedRobot(r.deviceId, r.mac, r.title))
            }
        }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Lets the app's network calls finish and their results reach the screen.
        repeat(System.getProperty("start.wait", "8").toInt() * 2) { Thread.sleep(500); rule.waitForIdle() }
        // The unmerged tree lists the texts of child nodes that Compose would otherwise merge into
        // a parent; flatMap is needed because the Text property holds a list of strings.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println("screen text: $it") }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // The canvas is filled white before drawing, so areas the view leaves transparent come
            // out white in the PNG.
            Canvas(bitmap).apply { drawColor(Color.WHITE) }.also { view.draw(it) }
            val file = File(System.getProperty("screenshot.dir", "target/screenshots"), "start.png")
            file.parentFile!!.mkdirs()
            // PNG is lossless, so the quality value 100 has no effect on the output.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${file.absolutePath}")
        }
        scenario.close()
    }
}
