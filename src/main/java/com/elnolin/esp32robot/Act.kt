/*
 * Marks the robot busy and clears the old error, then runs the block in a new coroutine and shows
 * any thrown message, or a fallback text, as the error.
 */
package com.elnolin.esp32robot

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 对某台机器人执行一次操作：执行期间 [busyId] 标记这台机器人，出错时 [error] 显示后台给的原因。
 */
fun CoroutineScope.act(
    busyId: MutableState<String?>,
    error: MutableState<String?>,
    robot: RobotEntry,
    block: suspend CoroutineScope.() -> Unit,
): Job = launch {
    busyId.value = robot.deviceId
    error.value = null
    try {
        block()
    } catch (e: Exception) {
        error.value = e.message ?: "操作失败"
    } finally {
        // Cleared in finally, so a failed or cancelled block still unmarks the robot.
        busyId.value = null
    }
}
