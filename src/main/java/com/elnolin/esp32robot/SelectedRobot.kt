/*
 * Holds a robot's device id, MAC address and display title.
 */
package com.elnolin.esp32robot

data class SelectedRobot(
    val deviceId: String,
    val mac: String,
    val title: String,
)
