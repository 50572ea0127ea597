/*
 * Writes each gear value reported by the client into shared state unchanged.
 */
package com.elnolin.esp32robot

import androidx.compose.runtime.MutableState

class RobotControllerGearCallback(
    private val currentGear: MutableState<Int>,
) : (Int) -> Unit {
    override fun invoke(gear: Int) {
        currentGear.value = gear
    }
}
