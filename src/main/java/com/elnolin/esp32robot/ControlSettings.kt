/*
 * Holds the control page dialogs: settings (language, quality, stick tuning), compass calibration,
 * layout switches, and the key mapping page. In the settings dialog, quality and tuning are staged
 * in local state and only reach the caller, the client or preferences when their save button is
 * pressed. Layout switches and the editing switch report each change immediately. Calibration
 * installs an imu_cal handler on the client for as long as the dialog is shown, and its commands
 * go through the caller's send queue.
 */
package com.elnolin.esp32robot

import android.view.KeyEvent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** 画质选项：数值随视频地址的 quality 参数交给小车。 */
private val QUALITIES = listOf(1 to "流畅", 2 to "标准", 3 to "高清")

/** 设置：界面语言、画质、摇杆手感，以及指南针校准的入口。 */
@Composable
fun ControlSettingsDialog(
    client: RobotMqttClient,
    quality: Int,
    onQuality: (Int) -> Unit,
    onCalibrate: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered once, so a later change to quality from outside does not reset the staged choice.
    val selected = remember { mutableStateOf(quality) }
    // The sliders start from the saved tuning, or from StickTuning.Default if nothing has been
    // saved.
    val kept = remember { loadStickTuning(context) ?: StickTuning.Default }
    // Sensitivity sliders show 1 minus expo, so a saved expo of 0.3 shows as 0.70.
    val driveSens = remember { mutableFloatStateOf(1f - kept.driveExpo) }
    val turnRate = remember { mutableFloatStateOf(kept.turnRate.toFloat()) }
    val pitchRate = remember { mutableFloatStateOf(kept.pitchRateUs.toFloat()) }
    val pitchSens = remember { mutableFloatStateOf(1f - kept.pitchExpo) }
    @Composable
    fun tuning(label: String, tag: String, value: Float, onChange: (Float) -> Unit, range: ClosedFloatingPointRange<Float>) {
        // Ranges that end above 1 show a rounded integer and the others show two decimals: 0.456
        // on 0..1 shows 0.46, and 120.4 on 60..360 shows 120.
        Text("$label：" + if (range.endInclusive > 1f) value.roundToInt() else "%.2f".format(value))
        Slider(value, onChange, Modifier.testTag(tag), valueRange = range)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("设置") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                LanguageMenu()
                Text("画质")
                QUALITIES.forEach { (q, label) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Each box is checked when the staged selection equals that option's
                        // value.
                        Checkbox(selected.value == q, QualityOptionSelect(q, selected), Modifier.testTag("quality_$q"))
                        Text(label)
                    }
                }
                // Quality only goes to the caller on save; ControlScreen then stores it, and the
                // stream URL picks it up.
                TextButton(onClick = QualitySave(onQuality, selected)) { Text("保存画质") }
                Text("摇杆手感")
                // The ranges limit the values: turn rate 60..360, pitch rate 100..700, and
                // sensitivities 0..1.
                tuning("行驶灵敏度", "drive_sens", driveSens.floatValue, DriveSensChange(driveSens), 0f..1f)
                tuning("转向速度", "turn_rate", turnRate.floatValue, TurnRateChange(turnRate), 60f..360f)
                tuning("俯仰速度", "pitch_rate", pitchRate.floatValue, PitchRateChange(pitchRate), 100f..700f)
                tuning("俯仰灵敏度", "pitch_sens", pitchSens.floatValue, PitchSensChange(pitchSens), 0f..1f)
                Row {
                    // Reset only moves the sliders; nothing is applied or stored until Save is
                    // pressed.
                    TextButton(onClick = ResetStickTuning(driveSens, turnRate, pitchRate, pitchSens)) { Text("恢复默认") }
                    // On save, the tuning is applied to the live client first and then stored, so
                    // the next ControlScreen start loads it again.
                    TextButton(onClick = StickTuningSave({
                        client.stickTuning = it
                        saveStickTuning(context, it)
                    }, driveSens, pitchRate, pitchSens, turnRate)) { Text("保存手感") }
                }
                // In ControlScreen this switches the dialog state to calibration, which replaces
                // the settings dialog.
                TextButton(onClick = onCalibrate) { Text("指南针校准") }
            }
        },
    )
}

/** 指南针校准：开始后跟随小车的 imu_cal 帧显示覆盖进度与原因。[send] 把命令放到后台线程。 */
@Composable
fun CompassCalDialog(client: RobotMqttClient, send: (suspend () -> Unit) -> Unit, onDismiss: () -> Unit) {
    val coverage = remember { mutableStateOf(0) }
    val reason = remember { mutableStateOf("") }
    val phase = remember { mutableStateOf("") }
    // The handler lives only while this dialog is composed; disposal removes it from the client.
    DisposableEffect(client) {
        client.onImuCal = MagCalStateHandler(coverage, reason, phase)
        onDispose { client.onImuCal = null }
    }
    val dismiss = MagCalDismissAction(client, onDismiss)
    // Stop clears phase locally right away, so the text reads "not calibrating" before the robot
    // answers; the stop command itself is queued through send.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { TextButton(onClick = dismiss) { Text("关闭") } },
        dismissButton = {
            TextButton(onClick = {
                val stop = MagCalStopAction(client)
                phase.value = ""
                send { stop() }
            }, Modifier.testTag("cal_stop")) { Text("停止") }
        },
        title = { Text("指南针校准") },
        text = {
            Column {
                // Any phase other than running, done or failed, including empty, shows as not
                // calibrating.
                Text(when (phase.value) {
                    "running" -> "校准中：把小车朝各个方向慢慢转动"
                    "done" -> "校准已完成"
                    "failed" -> "校准失败"
                    else -> "未在校准"
                })
                LinearProgressIndicator(progress = MagCalCoverageFraction(coverage), modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
                // Coverage is shown out of 8.
                Text("覆盖 ${coverage.value}/8")
                if (reason.value.isNotBlank()) Text(reason.value)
                // Start marks phase as running locally before the start command is queued, so the
                // text changes without waiting for the robot.
                Button(onClick = {
                    MagCalRunningAction(phase)()
                    send { client.sendImuCal("start") }
                }) { Text("开始校准") }
            }
        },
    )
}

/** 控件布局：四个显示开关，和拖动调整位置的编辑模式。 */
@Composable
fun ControlLayoutDialog(
    layout: ControlLayout,
    editing: Boolean,
    onLayout: (ControlLayout) -> Unit,
    onEditing: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // The whole row is toggleable; the Switch has a null onCheckedChange, so it only shows the
    // state and taps go to the row.
    @Composable
    fun toggle(label: String, tag: String, on: Boolean, onChange: (Boolean) -> Unit) =
        Row(Modifier.fillMaxWidth().toggleable(on, onValueChange = onChange).testTag(tag), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f))
            Switch(on, null)
        }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("控件布局") },
        text = {
            Column {
                // Each switch copies the layout with one field changed; ControlScreen stores the
                // result at once.
                toggle("移动摇杆", "show_move", layout.showMoveJoystick) { onLayout(layout.copy(showMoveJoystick = it)) }
                toggle("视角摇杆", "show_turret", layout.showTurretJoystick) { onLayout(layout.copy(showTurretJoystick = it)) }
                toggle("开火按钮", "show_fire", layout.showFireButton) { onLayout(layout.copy(showFireButton = it)) }
                toggle("语音按钮", "show_voice", layout.showVoiceButton) { onLayout(layout.copy(showVoiceButton = it)) }
                // The editing flag is not stored; it lives only in ControlScreen state.
                toggle("拖动调整位置", "edit_positions", editing, onEditing)
            }
        },
    )
}

/** 按键映射：列出每个动作和它的键；点一项后，下一次按键成为它的键（由控制页的外设输入学习）。 */
@Composable
fun KeyMappingPage(mapping: ControlMapping, learning: MutableState<RobotAction?>, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("返回") }
            Text("按键映射")
        }
        // learning is shared with the controller's learning provider in ControlScreen; while it is
        // set, the header asks for a new key.
        Text(learning.value?.let { "请按下「${it.label}」的新按键" } ?: "点一个动作，再按下新按键")
        RobotAction.entries.forEach { action ->
            Row(Modifier.fillMaxWidth().clickable { learning.value = action }.padding(vertical = 12.dp)) {
                Text(action.label, Modifier.weight(1f))
                // The mapped key code is shown by its KeyEvent name; the row being learned shows
                // an ellipsis instead.
                Text(if (learning.value == action) "…" else KeyEvent.keyCodeToString(mapping.keyFor(action)))
            }
        }
    }
}
