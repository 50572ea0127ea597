/*
 * Maps each RobotAction to an Android key code, immutably. withKey returns a new mapping, and the
 * map plus replaces any earlier key for that action. Nothing stops two actions from sharing one
 * key code.
 */
package com.elnolin.esp32robot

import android.view.KeyEvent

/**
 * 按键 → 动作 的映射表。
 *
 * `keys` —— [RobotAction] → keyCode 的映射。
 */
data class ControlMapping(
    val keys: Map<RobotAction, Int>,
) {
    /** 取某动作当前绑定的 keyCode，未绑定则回退到默认值。 */
    fun keyFor(action: RobotAction): Int = keys[action] ?: Default.keyFor(action)

    /** 返回一个把 [action] 绑定到 [keyCode] 的新映射。 */
    fun withKey(action: RobotAction, keyCode: Int): ControlMapping =
        copy(keys = keys + (action to keyCode))

    /**
     * Default is the fallback for keyFor, so an action missing from a custom map still resolves to
     * its default key. For example, an empty map yields KEYCODE_W for DriveForward.
     */
    companion object {
        /** 默认映射：WASD 行驶、方向键控制炮塔、空格开火、V 语音、Esc 停止。 */
        val Default = ControlMapping(
            keys = mapOf(
                RobotAction.DriveForward to KeyEvent.KEYCODE_W,
                RobotAction.DriveBackward to KeyEvent.KEYCODE_S,
                RobotAction.DriveLeft to KeyEvent.KEYCODE_A,
                RobotAction.DriveRight to KeyEvent.KEYCODE_D,
                RobotAction.TurretUp to KeyEvent.KEYCODE_DPAD_UP,
                RobotAction.TurretDown to KeyEvent.KEYCODE_DPAD_DOWN,
                RobotAction.TurretLeft to KeyEvent.KEYCODE_DPAD_LEFT,
                RobotAction.TurretRight to KeyEvent.KEYCODE_DPAD_RIGHT,
                RobotAction.开火 to KeyEvent.KEYCODE_SPACE,
                RobotAction.Voice to KeyEvent.KEYCODE_V,
                RobotAction.停止 to KeyEvent.KEYCODE_ESCAPE,
            ),
        )
    }
}
