/*
 * Stores one IR button as a space-separated pulse string with its carrier frequency, serialised to
 * and from JSON under short keys. The TF model/button pair is written only when both are set, and
 * fromJson falls back to 38000 Hz and -1.
 */
package com.elnolin.esp32robot

import org.json.JSONObject

/** 一个红外按钮：原始脉宽序列 + 可选 TF 机型/按键标记 */
data class IrButton(
    val name: String, val label: String, val freq: Int, val pulses: String,
    val tfModelId: String = "", val tfButton: Int = -1,
) {
    val title: String get() = label.ifBlank { name.replace('_', ' ') }
    /**
     * Tokens that aren't integers, including empty ones from repeated spaces, are dropped.
     */
    fun pulseList(): List<Int> = pulses.split(' ').mapNotNull { it.toIntOrNull() }
    fun toJson(): JSONObject = JSONObject().put("n", name).put("l", label).put("f", freq).put("d", pulses)
        .apply { if (tfModelId.isNotBlank() && tfButton >= 0) { put("tfModel", tfModelId); put("tfButton", tfButton) } }

    companion object {
        fun fromJson(o: JSONObject) = IrButton(o.optString("n"), o.optString("l"), o.optInt("f", 38000),
            o.optString("d"), o.optString("tfModel", ""), o.optInt("tfButton", -1))
        /** 是否电源类按键：名称只留英文字母后匹配，或按中文标签匹配 */
        fun isPowerLike(b: IrButton): Boolean {
            // Strips every non-letter, so e.g. "Power_On" becomes "poweron" and matches.
            val k = b.name.lowercase().replace(Regex("[^a-z]"), "")
            return k in setOf("power", "poweron", "onoff", "on", "standby", "poweroff", "off") ||
                b.label in setOf("电源", "开机", "开/关")
        }
    }
}
