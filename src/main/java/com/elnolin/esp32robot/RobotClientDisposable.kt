/*
 * Cleans up a robot MQTT client when a Compose effect is disposed by clearing its gear and
 * talk-state callbacks, then disconnecting.
 */
package com.elnolin.esp32robot

import androidx.compose.runtime.DisposableEffectResult

class RobotClientDisposable(
    private val client: RobotMqttClient,
) : DisposableEffectResult {
    override fun dispose() {
        client.onGear = null
        client.onTalkState = null
        client.disconnect()
    }
}
