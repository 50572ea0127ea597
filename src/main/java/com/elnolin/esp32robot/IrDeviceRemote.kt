/*
 * Shows one IR device's remote: the AC panel for the ac category, the device's buttons, and for
 * custom devices a learn flow, plus delete. A press goes directly through the robot only when the
 * button has a library link and there is a saved pin for this robot, a token and an address;
 * otherwise it falls back to the caller's send. Learning installs an onIrReceived handler while
 * active and turns the next received pattern into a new button.
 */
package com.elnolin.esp32robot

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** 一组红外按键，按下即发送。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun IrButtons(buttons: List<IrButton>, onPress: (IrButton) -> Unit) {
    // Buttons wrap onto new rows when they run out of width.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        buttons.forEach { b -> OutlinedButton(onClick = { onPress(b) }) { Text(b.title) } }
    }
}

/**
 * 设备遥控页：空调面板、按键（码库里带 TF 索引且已配对时由小车直连发送）、学习新按键与删除。
 */
@Composable
fun IrDeviceRemote(
    device: IrDevice,
    client: RobotMqttClient,
    robotId: String,
    address: String,
    streamPort: Int,
    token: String?,
    note: MutableState<String>,
    send: (IrButton) -> Unit,
    onChange: (IrDevice) -> Unit,
    onDelete: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // 只有码库里的品类才有 TF 索引可对应。
    val links = remember(device) {
        // Maps saved buttons to library entries; remembered per device, so it is recomputed only
        // when the device changes.
        if (IrLibrary.categories(context).none { it.id == device.category }) emptyMap()
        else IrLibrary.matchSavedButtons(device, IrLibrary.brands(context, device.category))
    }
    Text("${IrLibrary.CATEGORY_ICON[device.category].orEmpty()} ${device.name}")
    if (device.category == "ac") IrAcPanel(device, client, onChange)
    IrButtons(IrLibrary.sortedButtons(device.buttons)) { b ->
        val link = links[b]
        // The pin is read from ir_direct_pins on each press, keyed by robot id; a missing pin
        // reads as blank.
        val pin = context.getSharedPreferences("ir_direct_pins", Context.MODE_PRIVATE).getString(robotId, "").orEmpty()
        // If any piece is missing, the press goes the ordinary way through send(b).
        if (link == null || pin.isBlank() || token.isNullOrBlank() || address.isBlank()) return@IrButtons send(b)
        note.value = "正在由小车直连发送「${b.title}」"
        scope.launch {
            // 结果未知时不再经 MQTT/UDP 补发，以免设备收到两次。
            note.value = when (val r = IrDirectClient.send(address, streamPort, pin, token,
                link.tfModelId, link.tfButton, IrDirectClient.newRequestId())) {
                IrDirectClient.Result.Sent -> "小车已发送「${b.title}」"
                is IrDirectClient.Result.Rejected -> "小车拒绝发送「${b.title}」（${r.status}）"
                IrDirectClient.Result.OutcomeUnknown -> "「${b.title}」发送结果未知，未重发，请看设备是否响应"
            }
        }
    }
    // Learning is offered only for custom devices.
    if (device.category == "custom") {
        var name by remember { mutableStateOf("") }
        var learning by remember { mutableStateOf(false) }
        OutlinedTextField(name, { name = it }, label = { Text("新按键名称") },
            singleLine = true, modifier = Modifier.testTag("ir_learn_name"))
        TextButton(onClick = { learning = true }, enabled = !learning, modifier = Modifier.testTag("ir_learn")) {
            Text(if (learning) "请把遥控器对准小车按下按键…" else "学习新按键")
        }
        // Keyed on learning: when learning is on, the receiver is installed, and ending learning
        // or leaving the page clears onIrReceived.
        DisposableEffect(learning) {
            // 学习期间小车收到的下一段红外波形成为新按键。
            if (learning) client.onIrReceived = { pattern ->
                scope.launch {
                    // A blank name falls back to a numbered label, e.g. with 3 existing buttons
                    // the label becomes 按键4.
                    val label = name.trim().ifBlank { "按键${device.buttons.size + 1}" }
                    // The received values are joined with spaces into a new button, which is added
                    // after the existing ones.
                    onChange(device.copy(buttons = device.buttons +
                        IrButton(label, label, 38000, pattern.joinToString(" "))))
                    note.value = "已学会「$label」"
                    name = ""
                    // Turning learning off re-enables the learn button and disposes the effect,
                    // which removes the handler.
                    learning = false
                }
            }
            onDispose { client.onIrReceived = null }
        }
    }
    TextButton(onClick = onDelete, modifier = Modifier.testTag("ir_delete")) { Text("删除设备") }
}
