/*
 * Restores the four tuning slider states to values derived from StickTuning.Default.
 */
package com.elnolin.esp32robot

import androidx.compose.runtime.MutableFloatState

class ResetStickTuning(
    private val driveSens: MutableFloatState,
    private val turnRate: MutableFloatState,
    private val pitchRate: MutableFloatState,
    private val pitchSens: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        // Sensitivity sliders hold one minus the expo, the inverse of what StickTuningSave
        // applies, so a default expo of 0.3 would show as 0.7.
        driveSens.floatValue = 1f - StickTuning.Default.driveExpo
        turnRate.floatValue = StickTuning.Default.turnRate.toFloat()
        pitchRate.floatValue = StickTuning.Default.pitchRateUs.toFloat()
        pitchSens.floatValue = 1f - StickTuning.Default.pitchExpo
    }
}
