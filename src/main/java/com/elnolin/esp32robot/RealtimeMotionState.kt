/*
 * Holds one snapshot of drive and turret axis values for realtime motion.
 */
package com.elnolin.esp32robot

data class RealtimeMotionState(
    val driveX: Float,
    val driveY: Float,
    val turretX: Float,
    val turretY: Float,
) {
    companion object {
        /**
         * Returns null when neither group is active; otherwise zeroes the inactive group's axes.
         * For example, driveActive=true and turretActive=false with turretX=0.5 yields turretX=0.
         */
        fun fromAxes(
            driveActive: Boolean,
            driveX: Float,
            driveY: Float,
            turretActive: Boolean,
            turretX: Float,
            turretY: Float,
        ): RealtimeMotionState? {
            if (!driveActive && !turretActive) return null
            return RealtimeMotionState(
                driveX = if (driveActive) driveX else 0f,
                driveY = if (driveActive) driveY else 0f,
                turretX = if (turretActive) turretX else 0f,
                turretY = if (turretActive) turretY else 0f,
            )
        }
    }
}
