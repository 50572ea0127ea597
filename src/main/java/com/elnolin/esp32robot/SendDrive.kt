/*
 * Suspending wrapper that forwards the drive x and y values to the client.
 */
package com.elnolin.esp32robot

suspend fun sendDrive(client: RobotMqttClient, x: Float, y: Float) = client.drive(x, y)
