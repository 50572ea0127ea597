/*
 * Checks that MainActivity with no stored session opens on the login screen, showing the title,
 * both input fields and the login button, and that the app_name resource equals that title.
 */
package com.elnolin.esp32robot

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * This rule launches MainActivity before each test.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnLoginScreenWithoutStoredSession() {
        rule.onNodeWithText("ESP32 小机器人").assertIsDisplayed()
        rule.onNodeWithTag("username").assertIsDisplayed()
        rule.onNodeWithTag("password").assertIsDisplayed()
        rule.onNodeWithTag("login").assertIsDisplayed()
        assertEquals("ESP32 小机器人", rule.activity.getString(R.string.app_name))
    }
}
