/*
 * Shows a dialog that connects a PhoneXiaozhiClient using the pin saved for this robot and the
 * given address and token, and offers a hold-to-talk button. The status text is shared state: the
 * client's state callback, the permission result and connection errors all overwrite it. A new
 * client is made whenever address, token or pin change. The effect connects that client and closes
 * it on change or disposal. A press starts listening only when the client is connected and
 * microphone permission is granted, and releasing stops it.
 */
package com.elnolin.esp32robot

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun PhoneXiaozhiDialog(
    robotId: String,
    address: String,
    token: String,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed only on robotId, so a pin saved while the dialog stays open is not re-read. A missing
    // entry becomes an empty string, which later shows the pairing prompt.
    val pin = remember(robotId) {
        context.getSharedPreferences("ir_direct_pins", Context.MODE_PRIVATE).getString(robotId, "").orEmpty()
    }
    val client = remember(address, token, pin) { PhoneXiaozhiClient() }
    val status = remember { mutableStateOf("正在连接") }
    val pressing = remember { mutableStateOf(false) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        status.value = if (granted) "已授权麦克风，请按住说话" else "需要麦克风权限"
    }
    // The callback is registered before connect so early state changes reach the status text. Pin
    // is checked first, then address and token, and connect runs only when all three are
    // non-blank. An exception thrown by connect becomes a status message instead of escaping
    // composition.
    DisposableEffect(client, address, token, pin) {
        client.setOnState { status.value = it }
        if (pin.isBlank()) status.value = "请先完成小车证书配对"
        else if (address.isBlank() || token.isBlank()) status.value = "等待小车连接和授权"
        else try { client.connect(context, address, pin, token) } catch (e: Exception) { status.value = "连接失败：${e.message}" }
        onDispose { client.close() }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("手机小智") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                Text(status.value)
                Text("按住对手机说话，松开后等待回复；小车和手机会同时播放。")
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp)
                        .background(if (pressing.value) Color(0xFF547BB3) else Color(0xFF325273), RoundedCornerShape(12.dp))
                        .pointerInput(client) {
                            detectTapGestures(
                                onPress = {
                                    if (!client.connected) return@detectTapGestures
                                    if (!PhoneXiaozhiClient.hasPermission(context)) {
                                        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                        return@detectTapGestures
                                    }
                                    pressing.value = true
                                    val ok = client.startListening()
                                    if (!ok) { pressing.value = false; return@detectTapGestures }
                                    try {
                                        // This returns on release or cancellation. The finally
                                        // block resets the colour and stops listening even when
                                        // the gesture coroutine is cancelled, such as when
                                        // pointerInput restarts for a new client.
                                        tryAwaitRelease()
                                    } finally {
                                        pressing.value = false
                                        client.stopListening()
                                    }
                                },
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(if (pressing.value) "正在说话…" else "按住说话", color = Color.White, textAlign = TextAlign.Center)
                }
            }
        },
    )
}
