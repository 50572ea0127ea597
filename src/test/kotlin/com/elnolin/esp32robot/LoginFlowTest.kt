/*
 * Drives MainActivity's login, robot list, bind and unbind, robot selection and logout against the
 * backend, and checks the error answers the backend gives. Each test seeds state through
 * storeSession or the backend_auth preferences and then launches the activity through Screens,
 * which closes every launched scenario after the test. Afterwards the test reads what was stored
 * back through BackendClient.loadSession and loadSelected.
 */
package com.elnolin.esp32robot

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2–7 through MainActivity against the stand-ins, and the backend's error answers they show. */
@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val screens = Screens()

    private fun start() = screens.start()
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size
    /**
     * Polls until exactly n nodes show the text. With n = 0 it waits for a text to disappear, as
     * after cancelling the unbind dialog.
     */
    private fun waitCount(text: String, n: Int) = rule.waitUntil(20_000) { count(text) == n }

    @Test
    fun logInShowsBackendErrorThenTheList() {
        start()
        rule.waitForText("后台：[::1]:8443")
        rule.onNodeWithTag("username").performTextInput("alice")
        rule.onNodeWithTag("password").performTextInput("wrong")
        rule.onNodeWithTag("login").performClick()
        rule.waitForText("用户名或密码错误")
        // performTextReplacement replaces the wrong password instead of appending to it.
        rule.onNodeWithTag("password").performTextReplacement("alice123")
        rule.onNodeWithTag("login").performClick()
        rule.waitForText("二号车")
        rule.onNodeWithText("Alice").assertExists()
        assertEquals(2, count("权限：控车、看视频、对讲、语音助手、红外"))
        assertEquals(listOf(1, 0), listOf(count("权限：无"), count("超级管理员")))
        // Only the successful login leaves a stored session, under the user who logged in.
        assertEquals("alice", BackendClient.loadSession(appContext)?.name)
    }

    @Test
    fun storedSessionOpensTheListAndLogOutReturnsToLogin() {
        // The admin account logs in before launch, so the activity opens straight on the list.
        storeSession("admin", "admin123")
        start()
        rule.waitForText("一号车")
        rule.onNodeWithText("管理员").assertExists()
        rule.onNodeWithText("超级管理员").assertExists()
        assertEquals(3, count("权限：控车、看视频、对讲、语音助手、红外、固件升级、调试标定"))
        waitCount("解绑", 2)
        assertEquals(2, rule.onAllNodesWithText("在线 · 版本 1.4.19", substring = true).fetchSemanticsNodes().size)
        rule.onNodeWithText("退出登录").performClick()
        // After logout the activity shows the login screen again, and the stored session is gone.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("登录").fetchSemanticsNodes().isNotEmpty() }
        assertNull(BackendClient.loadSession(appContext))
    }

    @Test
    fun bindThenUnbindRobotTwoWithConfirm() {
        // The finally block unbinds robot two through BackendClient even if an assertion fails, so
        // the binding made here does not carry into later tests.
        val session = storeSession()
        try {
            start()
            rule.waitForText("二号车")
            assertEquals(1, count("解绑"))
            rule.onNodeWithText("绑定").performScrollTo().performClick()
            waitCount("解绑", 2)
            // After binding there are two unbind buttons, and index 1 belongs to robot two, as the
            // dialog text confirms.
            rule.onAllNodesWithText("解绑")[1].performScrollTo().performClick()
            rule.onNodeWithText("确定解绑“二号车”？").assertExists()
            // Cancelling must close the dialog and leave both bindings in place.
            rule.onNodeWithText("取消").performClick()
            waitCount("确定解绑“二号车”？", 0)
            assertEquals(2, count("解绑"))
            rule.onAllNodesWithText("解绑")[1].performScrollTo().performClick()
            rule.onNodeWithText("确定").performClick()
            waitCount("绑定", 1)
            assertEquals(1, count("解绑"))
        } finally {
            BackendClient.unbind(appContext, session, "246f28a1b202")
        }
    }

    @Test
    fun openRobotAndLandOnItAfterRestart() {
        storeSession()
        // use closes the first scenario, so the next start is a fresh launch that reads the stored
        // selection.
        start().use {
            rule.waitForText("一号车")
            rule.onNodeWithText("一号车", useUnmergedTree = true).performClick()
            rule.waitForText("返回")
        }
        // Opening a robot stores its id, MAC address and name as the selection.
        assertEquals(SelectedRobot("246f28a1b201", "24:6F:28:A1:B2:01", "一号车"), BackendClient.loadSelected(appContext))
        start()
        rule.waitForText("返回")
        rule.onNodeWithText("一号车").assertExists()
        rule.onNodeWithText("返回").performClick()
        rule.waitForText("退出登录")
        // Leaving the robot with back clears the stored selection.
        assertNull(BackendClient.loadSelected(appContext))
    }

    @Test
    fun expiredSessionShowsTheBackendsAnswerAndCanLogOut() {
        // The session is logged out on the backend right after login, so its token is no longer
        // valid.
        val stale = storeSession()
        BackendClient.logout(appContext, stale)
        val e = assertThrows(BackendException::class.java) { BackendClient.robots(appContext, stale) }
        assertEquals(401 to "登录已失效，请重新登录", e.status to e.message)
        // A wrong password also gets status 401 from login.
        assertEquals(401, assertThrows(BackendException::class.java) { storeSession("alice", "x") }.status)
        // The rejected token is written straight into backend_auth. The launched activity then
        // starts with a session the backend refuses, shows the backend's message, and still offers
        // logout.
        appContext.getSharedPreferences("backend_auth", Context.MODE_PRIVATE).edit()
            .putString("session", stale.session).commit()
        start()
        rule.waitForText("登录已失效，请重新登录")
        rule.onNodeWithText("退出登录").performClick()
        rule.waitForText("用户名")
    }
}
