/*
 * Stores each received value directly into the shared turn-rate float state; rounding happens only
 * on save.
 */
package com.elnolin.esp32robot

import androidx.compose.runtime.MutableFloatState

class TurnRateChange(
    private val turnRate: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        turnRate.floatValue = value
    }
}
