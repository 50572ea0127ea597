package com.elnolin.esp32robot

import androidx.compose.runtime.MutableState

/** Calibration coverage as a fraction of eight steps. */
class MagCalCoverageFraction(private val coverageState: MutableState<Int>) : () -> Float {

    /**
     * For example, coverage 6 gives 0.75; values above eight exceed 1.
     */
    override fun invoke(): Float = coverageState.value / 8f
}
