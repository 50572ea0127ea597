package com.elnolin.esp32robot

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlin.coroutines.ContinuationInterceptor
import org.junit.rules.ExternalResource

/** Shared by the UI tests: the app context, a stored stand-in session, and waiting for a text. */
val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** Logs in against the backend stand-in and stores the session, as the login screen does. */
fun storeSession(user: String = "alice", password: String = "alice123"): UserSession =
    BackendClient.login(appContext, user, password)

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 30_000) =
    waitUntil(timeoutMs) {
        onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

/** Launches MainActivity; every screen it launched is closed after the test, so none keeps running. */
class Screens : ExternalResource() {
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { launched += it }

    override fun after() = launched.forEach { it.close() }
}

/**
 * The tests' application (robolectric.properties). Compose runs snapshot changes through one
 * AndroidUiDispatcher for the whole JVM. When a robot thread (UDP, MQTT) writes state just as a
 * test ends, Robolectric's looper reset drops the message that dispatcher posted, and it never
 * posts again: every later test then waits for idle in vain. So each test starts by running it once.
 */
class TestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        val dispatch = main.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }
        Handler(Looper.getMainLooper()).post(dispatch.get(main) as Runnable)
    }
}
