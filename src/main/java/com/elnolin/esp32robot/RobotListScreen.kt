package com.elnolin.esp32robot

import android.content.Context
import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 机器人列表：本人名字、权限与角色；每台机器人的名字、在线、版本、状态与权限。
 * 未绑定的可绑定；已绑定的点按打开，或确认后解绑。显示期间每 30 秒向后台报一次心跳。
 */
@Composable
fun RobotListScreen(session: UserSession, onOpen: (SelectedRobot) -> Unit, onLoggedOut: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val robots = remember { mutableStateOf(emptyList<RobotEntry>()) }
    val busyId = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val confirmUnbind = remember { mutableStateOf<RobotEntry?>(null) }
    val refresh: () -> Unit = {
        error.value = null
        scope.launch {
            try {
                robots.value = withContext(Dispatchers.IO) { loadRobots(context, session) }
            } catch (e: Exception) {
                error.value = e.message ?: "加载失败"
            }
        }
    }
    LaunchedEffect(Unit) { refresh() }
    LaunchedEffect(session) { reportHeartbeats(context, session, null) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(session.display, style = MaterialTheme.typography.titleLarge)
        Text("权限：" + Perm.describe(session.perms))
        if (session.isSuperAdmin) Text("超级管理员")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = refresh) { Text("刷新") }
            OutlinedButton(onClick = {
                scope.launch {
                    withContext(Dispatchers.IO) { BackendClient.logout(context, session) }
                    onLoggedOut()
                }
            }) { Text("退出登录") }
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        robots.value.forEach { r ->
            Card(
                Modifier.fillMaxWidth()
                    .clickable(enabled = r.usable) { onOpen(SelectedRobot(r.deviceId, r.mac, r.title)) },
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text(r.title, style = MaterialTheme.typography.titleMedium)
                    Text((if (r.online) "在线" else "离线") + " · 版本 " + r.version + " · 状态 " + r.state)
                    Text("权限：" + Perm.describe(r.perms))
                    if (busyId.value == r.deviceId) Text("处理中…")
                    if (r.usable) {
                        TextButton(onClick = { confirmUnbind.value = r }) { Text("解绑") }
                    } else {
                        TextButton(onClick = {
                            scope.act(busyId, error, r) { bindAndRefreshRobots(context, session, r, robots) }
                        }) { Text("绑定") }
                    }
                }
            }
        }
        UpdateCheck()
    }
    confirmUnbind.value?.let { r ->
        AlertDialog(
            onDismissRequest = ClearConfirmUnbind(confirmUnbind),
            title = { Text("解除绑定") },
            text = { Text("确定解绑“" + r.title + "”？") },
            confirmButton = {
                TextButton(
                    onClick = UnbindConfirmAction(r, confirmUnbind, context, session, robots, scope, busyId, error),
                ) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = ClearConfirmUnbind(confirmUnbind)) { Text("取消") } },
        )
    }
}

/** 每 30 秒向后台报一次心跳（[deviceId] 为 null 即在列表页），报完调用 [onBeat]；失败只记日志。 */
suspend fun reportHeartbeats(context: Context, session: UserSession, deviceId: String?, onBeat: () -> Unit = {}) {
    while (true) {
        try {
            withContext(Dispatchers.IO) { BackendClient.heartbeat(context, session, deviceId) }
        } catch (e: Exception) {
            Log.w("Heartbeat", "heartbeat failed", e)
        }
        onBeat()
        delay(30_000)
    }
}
