/*
 * Stores each received value directly into the shared pitch-rate float state; rounding happens
 * only on save.
 */
package com.elnolin.esp32robot

import androidx.compose.runtime.MutableFloatState

class PitchRateChange(
    private val pitchRate: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        pitchRate.floatValue = value
    }
}
