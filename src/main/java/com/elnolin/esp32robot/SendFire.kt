/*
 * Suspending wrapper that sends a fire command through the client.
 */
package com.elnolin.esp32robot

suspend fun sendFire(client: RobotMqttClient) = client.fire()
