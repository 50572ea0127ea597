/*
 * Immutable record of three strings: name, codec and state.
 */
package com.elnolin.esp32robot

data class RobotAcSync(
    val name: String,
    val codec: String,
    val state: String,
)
