/*
 * Immutable AC remote state with defaults of powered on, cool, 26°, auto fan and no swing;
 * serialize and parse round-trip it as five comma-separated fields.
 */
package com.elnolin.esp32robot

// ==================== 空调状态 ====================

data class AcState(
    val power: Boolean = true,
    val mode: AcMode = AcMode.COOL,
    val temp: Int = 26,
    val fan: AcFan = AcFan.AUTO,
    val swing: Boolean = false
) {
    /** 规范串（字段序固定）。 */
    fun serialize(): String = "${if (power) 1 else 0},${mode.name},$temp,${fan.name},${if (swing) 1 else 0}"

    /** 状态概述。 */
    val summary: String
        get() {
            if (!power) return "关机"
            return if (mode == AcMode.FAN) "${mode.zh} · ${fan.zh}风"
            else "${mode.zh} ${temp}° · ${fan.zh}风"
        }

    companion object {
        fun parse(s: String): AcState? = try {
            val f = s.split(',')
            // A missing field, unknown enum name or non-integer temp throws and yields null.
            AcState(f[0] == "1", AcMode.valueOf(f[1]), f[2].toInt(), AcFan.valueOf(f[3]), f[4] == "1")
        } catch (e: Exception) { null }
    }
}
