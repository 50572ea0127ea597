/*
 * Reads and writes the control page settings in one private SharedPreferences file: video quality,
 * stick tuning, which controls are shown, and dragged control positions. Every save ends with
 * apply(), so the file write happens in the background while later reads already see the new
 * values. Missing keys fall back to defaults.
 */
package com.elnolin.esp32robot

import android.content.Context

/** 控制页的设置：画质、摇杆手感、控件开关与位置，存在一处。 */
private fun prefs(context: Context) = context.getSharedPreferences("control_prefs", Context.MODE_PRIVATE)

/**
 * Quality is 2 when nothing has been saved.
 */
fun loadQuality(context: Context): Int = prefs(context).getInt("quality", 2)

fun saveQuality(context: Context, quality: Int) = prefs(context).edit().putInt("quality", quality).apply()

/** 存过的摇杆手感；没存过时为 null。 */
fun loadStickTuning(context: Context): StickTuning? = prefs(context).takeIf { it.contains("turn_rate") }?.let {
    // Only turn_rate is checked for presence; any other key that is missing reads as 0.
    StickTuning(it.getFloat("drive_expo", 0f), it.getInt("pitch_rate", 0), it.getFloat("pitch_expo", 0f), it.getInt("turn_rate", 0))
}

fun saveStickTuning(context: Context, tuning: StickTuning) = prefs(context).edit()
    .putFloat("drive_expo", tuning.driveExpo).putInt("pitch_rate", tuning.pitchRateUs)
    .putFloat("pitch_expo", tuning.pitchExpo).putInt("turn_rate", tuning.turnRate).apply()

/**
 * Every control is shown when nothing has been saved.
 */
fun loadLayout(context: Context): ControlLayout = prefs(context).let {
    ControlLayout(it.getBoolean("show_move", true), it.getBoolean("show_turret", true),
        it.getBoolean("show_fire", true), it.getBoolean("show_voice", true))
}

fun saveLayout(context: Context, layout: ControlLayout) = prefs(context).edit()
    .putBoolean("show_move", layout.showMoveJoystick).putBoolean("show_turret", layout.showTurretJoystick)
    .putBoolean("show_fire", layout.showFireButton).putBoolean("show_voice", layout.showVoiceButton).apply()

/** 控件位置按 [ControlItem.key] 存，单位 dp。 */
fun loadPositions(context: Context): ControlPositions = prefs(context).let { p ->
    ControlPositions(ControlItem.entries.filter { p.contains("pos_${it.key}_x") }
        .associateWith { ControlOffset(p.getFloat("pos_${it.key}_x", 0f), p.getFloat("pos_${it.key}_y", 0f)) })
}

/**
 * Only items present in the map are written; keys already saved for other items are left as they
 * are, never removed.
 */
fun savePositions(context: Context, positions: ControlPositions) = prefs(context).edit().apply {
    positions.offsets.forEach { (item, o) -> putFloat("pos_${item.key}_x", o.x).putFloat("pos_${item.key}_y", o.y) }
}.apply()
