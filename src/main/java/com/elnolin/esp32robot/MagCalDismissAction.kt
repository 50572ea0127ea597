package com.elnolin.esp32robot

/** Drops the calibration listener and closes the dialog. */
class MagCalDismissAction(private val client: RobotMqttClient, private val onDismiss: () -> Unit) : () -> Unit {

    override fun invoke() {
        // Cleared before closing so later calibration updates reach no listener.
        client.onImuCal = null
        onDismiss()
    }
}
