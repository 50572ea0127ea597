package com.elnolin.esp32robot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.launch

/**
 * 升级检查（登录页与机器人列表共用）：手动升级清单地址、“检查更新”，
 * 已是最新或出错就显示文字，有新版本就弹 [OnlineUpdateDialog]。
 */
@Composable
fun UpdateCheck() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val url = remember { mutableStateOf(AppUpdater.manualManifestUrl(context)) }
    val result = remember { mutableStateOf<String?>(null) }
    val update = remember { mutableStateOf<AppUpdate?>(null) }
    val checking = remember { mutableStateOf(false) }
    OutlinedTextField(
        value = url.value,
        onValueChange = {
            url.value = it
            AppUpdater.setManualManifestUrl(context, it)
        },
        label = { Text("升级清单地址（手动）") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("manifestUrl"),
    )
    OutlinedButton(
        onClick = {
            checking.value = true
            result.value = null
            scope.launch {
                // check 自己切到 IO 线程。
                try {
                    when (val r = AppUpdater.check(context)) {
                        UpdateCheckResult.Latest -> result.value = "已是最新版本"
                        is UpdateCheckResult.Available -> update.value = r.update
                    }
                } catch (e: Exception) {
                    result.value = e.message ?: "检查更新失败"
                } finally {
                    checking.value = false
                }
            }
        },
        enabled = !checking.value,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text("检查更新")
    }
    result.value?.let { Text(it) }
    update.value?.let { OnlineUpdateDialog(it, onDismiss = { update.value = null }) }
}
