/*
 * Describes one listed robot; title falls back to deviceId when alias is blank.
 */
package com.elnolin.esp32robot

data class RobotEntry(
    val deviceId: String,
    val mac: String,
    val alias: String,
    val version: String,
    val online: Boolean,
    val state: String,
    val perms: Int,
) {
    val title: String get() = alias.ifBlank { deviceId }
    /**
     * Any nonzero perms value, including a negative one, counts as usable.
     */
    val usable: Boolean get() = perms != 0
}
