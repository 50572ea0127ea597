package com.elnolin.esp32robot

import androidx.compose.runtime.MutableState

/** Marks the calibration as running. */
class MagCalRunningAction(private val phaseDelegate: MutableState<String>) : () -> Unit {

    override fun invoke() {
        // Later "done" or "failed" updates from the state handler replace this phase.
        phaseDelegate.value = "running"
    }
}
