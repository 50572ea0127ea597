/*
 * Checks the status text PhoneXiaozhiDialog shows for three failing inputs. The dialog is composed
 * alone in MainActivity, and its arguments change through one state value, so each change
 * recomposes the same dialog.
 */
package com.elnolin.esp32robot

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 手机小智对话框连不上时给出的提示：未配对、无 token、证书指纹不对。 */
@RunWith(RobolectricTestRunner::class)
class PhoneXiaozhiDialogTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun failurePathsShowTheirStatus() {
        // Stores a 64-character value under the key paired, the same id the later arguments use.
        // The id unpaired then gets the pairing prompt, an empty token gets the waiting text, and
        // a full set fails on the certificate fingerprint.
        appContext.getSharedPreferences("ir_direct_pins", Context.MODE_PRIVATE).edit().putString("paired", "ab".repeat(32)).commit()
        val args = mutableStateOf(listOf("unpaired", "[::1]:47182", "token"))
        // The three-element list is destructured into id, address and token. The trailing lambda
        // does nothing.
        rule.runOnUiThread { rule.activity.setContent { args.value.let { (id, address, token) -> PhoneXiaozhiDialog(id, address, token) {} } } }
        rule.waitForText("请先完成小车证书配对")
        args.value = listOf("paired", "[::1]:47182", "")
        rule.waitForText("等待小车连接和授权")
        args.value = listOf("paired", "[::1]:47182", "token")
        rule.waitForText("连接失败：robot certificate fingerprint mismatch")
    }
}
