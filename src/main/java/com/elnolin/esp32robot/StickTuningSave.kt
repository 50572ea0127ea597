/*
 * Converts the slider states into a StickTuning, turning sensitivities back into expo values and
 * snapping the rates, then hands the clamped result to the save callback.
 */
package com.elnolin.esp32robot

import androidx.compose.runtime.MutableFloatState
import kotlin.math.roundToInt

class StickTuningSave(
    private val onSave: (StickTuning) -> Unit,
    private val driveSens: MutableFloatState,
    private val pitchRate: MutableFloatState,
    private val pitchSens: MutableFloatState,
    private val turnRate: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        // Rounding happens before clamped(), so a pitch rate of 137 becomes 150 (2.74 rounds to 3)
        // and a turn rate of 137 becomes 140 (6.85 rounds to 7).
        onSave(
            StickTuning(
                driveExpo = 1f - driveSens.floatValue,
                pitchRateUs = ((pitchRate.floatValue / 50f).roundToInt() * 50),
                pitchExpo = 1f - pitchSens.floatValue,
                turnRate = (turnRate.floatValue / 20f).roundToInt() * 20,
            ).clamped(),
        )
    }
}
