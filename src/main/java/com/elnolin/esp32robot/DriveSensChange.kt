/*
 * Stores each received value directly into the shared drive-sensitivity float state, without
 * clamping.
 */
package com.elnolin.esp32robot

import androidx.compose.runtime.MutableFloatState

class DriveSensChange(
    private val driveSens: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        driveSens.floatValue = value
    }
}
