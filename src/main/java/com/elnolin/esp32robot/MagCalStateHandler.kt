package com.elnolin.esp32robot

import androidx.compose.runtime.MutableState

/** Applies an IMU calibration update; only "done" and "failed" change the phase. */
class MagCalStateHandler(private val coverageDelegate: MutableState<Int>, private val reasonDelegate: MutableState<String>, private val phaseDelegate: MutableState<String>) : (String, Int, String?) -> Unit {

    /**
     * Coverage is always overwritten; a null reason keeps the previous text, and other states keep
     * the phase.
     */
    override fun invoke(state: String, cov: Int, why: String?) {
        coverageDelegate.value = cov
        if (why != null) reasonDelegate.value = why
        if (state == "done" || state == "failed") phaseDelegate.value = state
    }
}
