/*
 * Holds one on/off flag per on-screen control; Default turns all four on, and copy can change
 * single flags.
 */
package com.elnolin.esp32robot

/**
 * 各控件的显示开关。
 */
data class ControlLayout(
    val showMoveJoystick: Boolean,
    val showTurretJoystick: Boolean,
    val showFireButton: Boolean,
    val showVoiceButton: Boolean,
) {
    companion object {
        /** 默认：全部显示。 */
        val Default = ControlLayout(
            showMoveJoystick = true,
            showTurretJoystick = true,
            showFireButton = true,
            showVoiceButton = true,
        )
    }
}
