/*
 * Reads the current learning action from shared state on each call; null when none is set.
 */
package com.elnolin.esp32robot

import androidx.compose.runtime.MutableState

class LearningActionProvider(
    private val learningAction: MutableState<RobotAction?>,
) : () -> RobotAction? {
    override fun invoke() = learningAction.value
}
