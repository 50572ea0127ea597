/*
 * Stores each received value directly into the shared pitch-sensitivity float state, without
 * clamping.
 */
package com.elnolin.esp32robot

import androidx.compose.runtime.MutableFloatState

class PitchSensChange(
    private val pitchSens: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        pitchSens.floatValue = value
    }
}
