/*
 * Writes "running" into the phase state, which MagCalStateHandler only overwrites with "done" or
 * "failed".
 */
package com.elnolin.esp32robot

import androidx.compose.runtime.MutableState

/** Marks the calibration as running. */
class MagCalRunningAction(private val phaseState: MutableState<String>) : () -> Unit {

    override fun invoke() {
        phaseState.value = "running"
    }
}
