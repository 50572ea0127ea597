/*
 * Holds a device's token with its expiry, permissions and strict flag.
 */
package com.elnolin.esp32robot

data class RobotToken(
    val deviceId: String,
    val token: String,
    val exp: Long,
    val perms: Int,
    val strict: Boolean,
)
