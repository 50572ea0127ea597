package com.elnolin.esp32robot

import android.content.Context

private const val MAPPING_PREFS = "control_mapping"

/** 按动作名持久化按键映射。 */
fun saveMapping(context: Context, mapping: ControlMapping) {
    val editor = context.getSharedPreferences(MAPPING_PREFS, Context.MODE_PRIVATE).edit().clear()
    mapping.keys.forEach { (action, keyCode) -> editor.putInt(action.name, keyCode) }
    editor.apply()
}

/** 读回 [saveMapping] 存下的映射；没存过的动作由 [ControlMapping.keyFor] 回退默认键。 */
fun loadMapping(context: Context): ControlMapping {
    val p = context.getSharedPreferences(MAPPING_PREFS, Context.MODE_PRIVATE)
    val keys = RobotAction.entries.filter { p.contains(it.name) }.associateWith { p.getInt(it.name, 0) }
    return ControlMapping(ControlMapping.Default.keys + keys)
}
