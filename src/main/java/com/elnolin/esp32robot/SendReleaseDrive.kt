/*
 * Suspending wrapper that asks the client to release drive control.
 */
package com.elnolin.esp32robot

suspend fun sendReleaseDrive(client: RobotMqttClient) = client.releaseDrive()
