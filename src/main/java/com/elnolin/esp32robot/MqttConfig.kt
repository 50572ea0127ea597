/*
 * Fixed MQTT broker connection settings, exposed as compile-time constants.
 */
package com.elnolin.esp32robot

object MqttConfig {
    const val HOST = "mqtt-broker.example"
    const val PORT = 8883
    const val USERNAME = "robot-user"
    const val PASSWORD = "YOUR_MQTT_PASSWORD"
}
