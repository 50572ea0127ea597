/*
 * Suspending wrapper that forwards the turret x and y values to the client.
 */
package com.elnolin.esp32robot

suspend fun sendTurret(client: RobotMqttClient, x: Float, y: Float) = client.turret(x, y)
