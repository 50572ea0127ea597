/*
 * Snapshot of a robot's reported position, attitude, health, ammo, damage and fault text.
 */
package com.elnolin.esp32robot

data class RobotStatus(
    val coordinate: String,
    val attitude: String,
    val health: Int,
    val ammo: Int,
    val damage: String,
    val abnormal: String,
) {
    companion object {
        /**
         * Starting values: zero coordinates and attitude, with health and ammo both at 100.
         */
        val Default = RobotStatus(
            coordinate = "X0 Y0 Z0",
            attitude = "俯仰0 横滚0 航向0",
            health = 100,
            ammo = 100,
            damage = "无受损",
            abnormal = "正常"
        )
    }
}
