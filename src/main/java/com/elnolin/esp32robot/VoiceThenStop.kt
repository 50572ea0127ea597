/*
 * Turns voice off on the client first, then sends a stop-all command.
 */
package com.elnolin.esp32robot

suspend fun voiceThenStop(client: RobotMqttClient) {
    client.voice(false)
    client.stopAll()
}
