package com.elnolin.esp32robot

import androidx.compose.runtime.MutableState

/** Applies an IMU calibration update; only "done" and "failed" change the phase. */
class MagCalStateHandler(private val coverageState: MutableState<Int>, private val reasonState: MutableState<String>, private val phaseState: MutableState<String>) : (String, Int, String?) -> Unit {

    /**
     * Coverage is always overwritten; a null reason keeps the previous text, and other states keep
     * the phase.
     */
    override fun invoke(state: String, cov: Int, why: String?) {
        coverageState.value = cov
        if (why != null) reasonState.value = why
        if (state == "done" || state == "failed") phaseState.value = state
    }
}
