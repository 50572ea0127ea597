/*
 * Turns keyboard and gamepad key and motion events into robot commands, each sent through the MQTT
 * client on an IO coroutine. Key events first go to learning, which binds the pressed key code to
 * the pending action. Otherwise they are resolved through the mapping and then a fixed gamepad
 * table. Motion events stream both sticks on every move. The stickMoving and voiceActive fields
 * carry state from one event to the next.
 */
package com.elnolin.esp32robot

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PeripheralInputController(
    private val mapping: ControlMapping,
    private val client: RobotMqttClient,
    private val scope: CoroutineScope,
    private val learningAction: () -> RobotAction?,
    private val onLearned: (RobotAction, Int) -> Unit,
) {
    fun handleKey(event: KeyEvent): Boolean {
        // Repeats are consumed without acting, so a held key sends one command on down and one
        // release on up.
        if (event.repeatCount > 0) return true
        val source = event.device?.name ?: "keyboard"
        val learning = learningAction()
        // Only key-down is captured while learning; the matching key-up falls through to normal
        // lookup.
        if (learning != null && event.action == KeyEvent.ACTION_DOWN) {
            onLearned(learning, event.keyCode)
            return true
        }
        // This is a reverse lookup from key code to action, and the first matching entry wins. A
        // mapped key takes precedence over the gamepad fallback. An unknown key returns false so
        // other handlers can still see it.
        val action = mapping.keys.entries.firstOrNull { it.value == event.keyCode }?.key
            ?: gamepadFallback(event.keyCode)
            ?: return false
        when (event.action) {
            KeyEvent.ACTION_DOWN -> performActionDown(action, source)
            KeyEvent.ACTION_UP -> performActionUp(action)
        }
        return true
    }

    fun handleMotion(event: MotionEvent): Boolean {
        val gamepad = event.source and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK ||
            event.source and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD
        if (!gamepad || event.action != MotionEvent.ACTION_MOVE) return false
        // Values inside the 0.08 dead zone count as centered.
        fun axis(a: Int): Float {
            val value = event.getAxisValue(a)
            return if (kotlin.math.abs(value) < 0.08f) 0f else value.coerceIn(-1f, 1f)
        }
        val lx = axis(MotionEvent.AXIS_X)
        // Android reports Y as positive downward, so negating makes pushing up positive.
        val ly = -axis(MotionEvent.AXIS_Y)
        // Right stick is read from Z first and falls back to RX when Z reads centered; its Y from RZ,
        // then RY, and the leading minus negates whichever of the two is read.
        val rx = axis(MotionEvent.AXIS_Z).ifZero { axis(MotionEvent.AXIS_RX) }
        val ry = -axis(MotionEvent.AXIS_RZ).ifZero { axis(MotionEvent.AXIS_RY) }
        val centered = lx == 0f && ly == 0f && rx == 0f && ry == 0f
        // A stop is sent only on the move-to-centered transition, not on every centered event.
        val shouldStop = centered && stickMoving
        stickMoving = !centered
        // Drive and turret are sent on every move event, including centered ones, in the order
        // drive, turret, then stop.
        scope.launch(Dispatchers.IO) {
            client.drive(lx, ly)
            client.turret(rx, ry)
            if (shouldStop) client.stopAll()
        }
        return true
    }

    private fun Float.ifZero(alternative: () -> Float): Float = if (this == 0f) alternative() else this

    /**
     * Consulted only when no mapping entry uses the key code.
     */
    private fun gamepadFallback(keyCode: Int): RobotAction? = when (keyCode) {
        KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_B -> RobotAction.停止
        KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_R1 -> RobotAction.开火
        KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y -> RobotAction.Voice
        else -> null
    }

    private fun performActionDown(action: RobotAction, source: String) {
        scope.launch(Dispatchers.IO) {
            when (action) {
                RobotAction.DriveForward -> client.drive(0f, 1f)
                RobotAction.DriveBackward -> client.drive(0f, -1f)
                RobotAction.DriveLeft -> client.drive(-1f, 0f)
                RobotAction.DriveRight -> client.drive(1f, 0f)
                RobotAction.TurretUp -> client.turret(0f, 1f)
                RobotAction.TurretDown -> client.turret(0f, -1f)
                RobotAction.TurretLeft -> client.turret(-1f, 0f)
                RobotAction.TurretRight -> client.turret(1f, 0f)
                RobotAction.开火 -> client.fire()
                // Each press flips the stored state and sends the new value.
                RobotAction.Voice -> { voiceActive = !voiceActive; client.voice(voiceActive) }
                RobotAction.停止 -> client.stopAll()
                else -> Unit
            }
        }
    }

    private fun performActionUp(action: RobotAction) {
        // Release is chosen by name prefix. For example, releasing DriveLeft calls releaseDrive,
        // while 开火 or 停止 send nothing.
        if (action.name.startsWith("Drive")) scope.launch(Dispatchers.IO) { client.releaseDrive() }
        if (action.name.startsWith("Turret")) scope.launch(Dispatchers.IO) { client.releaseTurret() }
    }

    /**
     * True when the last move event had any axis outside the dead zone.
     */
    private var stickMoving = false
    private var voiceActive = false
}
