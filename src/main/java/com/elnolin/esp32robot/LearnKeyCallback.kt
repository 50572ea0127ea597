/*
 * Records a learned key for an action by building an updated mapping with the key bound,
 * publishing it to Compose state, persisting it, and then clearing the pending learning action.
 */
package com.elnolin.esp32robot

import android.content.Context
import androidx.compose.runtime.MutableState

class LearnKeyCallback(
    private val context: Context,
    private val mapping: MutableState<ControlMapping>,
    private val learningAction: MutableState<RobotAction?>,
) : (RobotAction, Int) -> Unit {
    override fun invoke(action: RobotAction, keyCode: Int) {
        val updated = mapping.value.withKey(action, keyCode)
        mapping.value = updated
        saveMapping(context, updated)
        learningAction.value = null
    }
}
