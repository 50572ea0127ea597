package com.elnolin.esp32robot

class RobotControllerGearCallback(
    private val currentGear: androidx.compose.runtime.MutableState<Int>,
) : Function1<Int, Unit> {
    override fun invoke(gear: Int) {
        currentGear.value = gear
    }
}
