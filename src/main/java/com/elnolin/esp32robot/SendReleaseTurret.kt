/*
 * Suspending wrapper that asks the client to release turret control.
 */
package com.elnolin.esp32robot

suspend fun sendReleaseTurret(client: RobotMqttClient) = client.releaseTurret()
