package com.elnolin.esp32robot

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider

/** Shared by the UI tests: the app context, a stored stand-in session, and waiting for a text. */
val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** Logs in against the backend stand-in and stores the session, as the login screen does. */
fun storeSession(user: String = "alice", password: String = "alice123"): UserSession =
    BackendClient.login(appContext, user, password)

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) {
        onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }
