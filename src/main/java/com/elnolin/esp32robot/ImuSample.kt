/*
 * Holds one IMU reading: pitch, roll and yaw are required, and the other sensor values default to
 * NaN to mean absent. attitudeText shows yaw when hdg is NaN, or otherwise hdg with its compass
 * point and an uncalibrated mark only when magCalibrated is false.
 */
package com.elnolin.esp32robot

/** IMU 样本：姿态角 + 原始量 + 航向/磁校准 */
data class ImuSample(
    val pitch: Double, val roll: Double, val yaw: Double,
    val gx: Double = Double.NaN, val gy: Double = Double.NaN, val gz: Double = Double.NaN,
    val ax: Double = Double.NaN,  val ay: Double = Double.NaN,  val az: Double = Double.NaN,
    val temperature: Double = Double.NaN,
    val mx: Double = Double.NaN,  val my: Double = Double.NaN,  val mz: Double = Double.NaN,
    val hdg: Double = Double.NaN, val magCalibrated: Boolean? = null,
) {
    /** pitch/roll/航向 + 可选磁力计方向/校准标记 */
    val attitudeText: String
        get() = if (hdg.isNaN())
            "俯仰%.1f° 横滚%.1f° 航向%.1f°".format(pitch, roll, yaw)
        else
            "俯仰%.1f° 横滚%.1f° 航向%.0f° %s%s".format(
                pitch, roll, hdg, compassName(hdg),
                if (magCalibrated == false) "（未校准）" else "")

    companion object {
        fun compassName(deg: Double): String {
            val names = listOf("北", "东北", "东", "东南", "南", "西南", "西", "西北")
            // Folds any angle into 0–360 and shifts it by half a sector so each name covers
            // ±22.5°; e.g. -10 → 350 → 372.5/45 = 8 → %8 = 0, 北.
            return names[(((deg % 360 + 360) % 360 + 22.5) / 45.0).toInt() % 8]
        }
    }
}
