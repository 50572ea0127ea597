/*
 * Draws an air-conditioner panel when the device's protocol can be restored, and draws nothing
 * otherwise. Each button builds a new state from the current one and clamps the temperature where
 * needed. It stores the state through onChange, then sends the encoded frame and syncs the state
 * to the robot on an IO coroutine.
 */
package com.elnolin.esp32robot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 空调面板：每次改动都按协议整帧编码发送，保存状态，并把新状态同步给小车。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun IrAcPanel(device: IrDevice, client: RobotMqttClient, onChange: (IrDevice) -> Unit) {
    // Keyed on device.ac, so the codec is rebuilt only when the protocol changes; a null codec
    // returns before anything is drawn.
    val codec = remember(device.ac) { AcProtocols.restore(device.ac) } ?: return
    // Missing or unparseable acState falls back to a default state clamped by the codec.
    val s = AcState.parse(device.acState) ?: codec.clamp(AcState())
    val scope = rememberCoroutineScope()
    // pulses defaults to the full state frame; a swing toggle can pass its own pulses instead.
    fun apply(n: AcState, pulses: List<Int> = codec.encode(n)) {
        onChange(device.copy(acState = n.serialize()))
        // Records when the last local change was made, in IrLibrary's shared field.
        IrLibrary.lastLocalAcChangeMillis = System.currentTimeMillis()
        // UDP 不能在主线程发：帧与同步依次在后台线程发出。
        scope.launch(Dispatchers.IO) {
            client.sendIr(codec.freq, pulses)
            client.syncAc(device.name, device.ac, n.serialize())
        }
    }
    Text("${codec.title}：${s.summary}", modifier = Modifier.testTag("ac_summary"))
    Text("设定温度 ${s.temp}${codec.unit}")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedButton(onClick = { apply(s.copy(power = !s.power)) }, Modifier.testTag("ac_power")) {
            Text(if (s.power) "关机" else "开机")
        }
        // Mode steps through AcMode in order and wraps from the last entry to the first; fan speed
        // steps the same way.
        OutlinedButton(onClick = { apply(s.copy(mode = AcMode.entries[(s.mode.ordinal + 1) % AcMode.entries.size])) },
            Modifier.testTag("ac_mode")) { Text("模式：${s.mode.zh}") }
        // Clamping keeps the temperature within the codec's limits, so a press at a limit still
        // sends a frame with the unchanged temperature.
        OutlinedButton(onClick = { apply(codec.clamp(s.copy(temp = s.temp - 1))) }, Modifier.testTag("ac_down")) { Text("温度-") }
        OutlinedButton(onClick = { apply(codec.clamp(s.copy(temp = s.temp + 1))) }, Modifier.testTag("ac_up")) { Text("温度+") }
        // 部分协议在自动、除湿等模式下风速固定。
        OutlinedButton(onClick = { apply(s.copy(fan = AcFan.entries[(s.fan.ordinal + 1) % AcFan.entries.size])) },
            Modifier.testTag("ac_fan"), enabled = !codec.fanFixed(s.mode)) { Text("风速：${s.fan.zh}") }
        // 扫风不在状态帧里的协议只能发单向翻转帧。
        OutlinedButton(onClick = {
            val n = s.copy(swing = !s.swing)
            if (codec.swingInState) apply(n) else codec.swingTogglePulses()?.let { apply(n, it) }
        }, Modifier.testTag("ac_swing")) { Text(if (s.swing) "扫风：开" else "扫风：关") }
    }
}
