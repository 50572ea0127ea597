/*
 * Reacts to a command the car rejected; only the exact reason "no_permission" is treated as a
 * permission problem, and every other reason is handled as a token problem.
 */
package com.elnolin.esp32robot

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CommandRejectedCallback(
    private val scope: CoroutineScope,
    private val context: Context,
    private val tokenRefresh: MutableState<Int>,
) : (String, String) -> Unit {
    override fun invoke(cmd: String, reason: String) {
        if (reason == "no_permission") {
            // 权限类 reject 用 toast 提示用户
            scope.launch {
                // The toast is launched on the given scope rather than shown inline, so it runs on
                // that scope's dispatcher.
                Toast.makeText(
                    context,
                    "车拒绝了「$cmd」：没有对应权限",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        } else {
            // 其他原因：递增 tokenRefresh 以重新获取 token
            tokenRefresh.value = tokenRefresh.value + 1
        }
    }
}
