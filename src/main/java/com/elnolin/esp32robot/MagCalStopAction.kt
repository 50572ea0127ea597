package com.elnolin.esp32robot

/** Stops the calibration and all robot motion. */
class MagCalStopAction(private val client: RobotMqttClient) : () -> Unit {

    override fun invoke() {
        // Calibration is stopped first, then all motion, as separate commands.
        client.sendImuCal("stop")
        client.stopAll()
    }
}
