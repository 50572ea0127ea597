/*
 * Holds stick response settings and can clamp each to a fixed range.
 */
package com.elnolin.esp32robot

data class StickTuning(
    val driveExpo: Float,
    val pitchRateUs: Int,
    val pitchExpo: Float,
    val turnRate: Int,
) {
    /**
     * Example: turnRate 400 clamps to 360, driveExpo -0.2 to 0.
     */
    fun clamped(): StickTuning = copy(
        driveExpo = driveExpo.coerceIn(0f, 1f),
        pitchRateUs = pitchRateUs.coerceIn(100, 700),
        pitchExpo = pitchExpo.coerceIn(0f, 1f),
        turnRate = turnRate.coerceIn(60, 360),
    )

    companion object {
        val Default = StickTuning(0.70f, 250, 0.70f, 180)
    }
}
