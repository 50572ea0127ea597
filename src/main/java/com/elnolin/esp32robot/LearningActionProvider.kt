package com.elnolin.esp32robot

class LearningActionProvider(
    private val learningAction: androidx.compose.runtime.MutableState<RobotAction?>,
) : Function0<RobotAction?> {
    override fun invoke() = learningAction.value
}
