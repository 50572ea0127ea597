/*
 * Function object that clears the shared unbind-confirmation state by setting it to null.
 */
package com.elnolin.esp32robot

import androidx.compose.runtime.MutableState

class ClearConfirmUnbind(
    private val confirmUnbindState: MutableState<RobotEntry?>,
) : () -> Unit {
    override fun invoke() {
        confirmUnbindState.value = null
    }
}
