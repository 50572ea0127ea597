/*
 * Locks a touch to one axis, chosen once per touch, until reset.
 */
package com.elnolin.esp32robot

import kotlin.math.max

/** Keeps only the dominant horizontal or vertical movement during one touch. */
class TouchAxisLock {
    private enum class Axis { NONE, X, Y }

    private var axis = Axis.NONE

    fun reset() {
        axis = Axis.NONE
    }

    fun filter(x: Float, y: Float): Pair<Float, Float> {
        if (axis == Axis.NONE) {
            val absX = kotlin.math.abs(x)
            val absY = kotlin.math.abs(y)
            // Undecided until one value reaches 0.30 and is at least 1.7 times the other: (0.5,
            // 0.2) locks X, while (0.4, 0.3) stays NONE and returns (0, 0).
            if (max(absX, absY) >= 0.30f) {
                axis = when {
                    absX >= absY * 1.7f -> Axis.X
                    absY >= absX * 1.7f -> Axis.Y
                    else -> Axis.NONE
                }
            }
        }
        return when (axis) {
            Axis.X -> x to 0f
            Axis.Y -> 0f to y
            Axis.NONE -> 0f to 0f
        }
    }
}
