package com.elnolin.esp32robot

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun OnlineUpdateDialog(
    update: AppUpdate,
    onDismiss: () -> Unit,
) {
    val context: Context = LocalContext.current
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf("发现新版本 ${update.versionName}，是否下载更新？") }
    var downloadId by remember { mutableStateOf<Long?>(null) }
    var downloadedFile by remember { mutableStateOf<File?>(null) }
    var backendDownloading by remember { mutableStateOf(false) }

    // Keyed on downloadId so the receiver is re-registered with the current id. The old receiver
    // is unregistered in onDispose before the new one is added.
    DisposableEffect(downloadId) {
        // Only the completion whose id matches the current download is handled. Broadcasts for any
        // other download are ignored.
        val receiver = AppUpdater.registerDownloadReceiver(context) { completedId ->
            if (completedId == downloadId) {
                scope.launch {
                    val file = AppUpdater.downloadedFile(context, update)
                    // A completion with no file on disk counts as a failure. Clearing the id
                    // brings back the download button.
                    if (!file.isFile) {
                        message = "安装包下载失败，请重试"
                        downloadId = null
                        return@launch
                    }
                    if (AppUpdater.verify(file, update.sha256)) {
                        downloadedFile = file
                        message = "下载完成，可以安装"
                    } else {
                        // A file that fails the hash check is deleted, so it can never be offered
                        // for install.
                        file.delete()
                        message = "安装包校验失败，已删除文件"
                    }
                    downloadId = null
                }
            }
        }
        onDispose { context.unregisterReceiver(receiver) }
    }

    // A forced update cannot be closed by back or an outside tap, and its dismiss button is hidden
    // too.
    AlertDialog(
        onDismissRequest = { if (!update.forceUpdate) onDismiss() },
        title = { Text("版本更新") },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("当前版本：1.4.19-phone-audio-dev（27）")
                Spacer(Modifier.height(8.dp))
                Text(message)
                if (downloadId != null || backendDownloading) {
                    Spacer(Modifier.height(12.dp))
                    LinearProgressIndicator()
                }
                Spacer(Modifier.height(12.dp))
                Text("更新说明", style = MaterialTheme.typography.titleSmall)
                Text(update.releaseNotes)
            }
        },
        confirmButton = {
            when {
                downloadedFile != null -> TextButton(onClick = {
                    if (!AppUpdater.install(context, downloadedFile!!)) {
                        // The file is kept, so tapping again after granting the permission retries
                        // the install.
                        message = "请允许安装未知应用，返回后再次点击“安装”"
                    }
                }) {
                    Text("安装")
                }
                // Shown only when nothing is downloading, so a second download cannot start.
                downloadId == null && !backendDownloading -> TextButton(onClick = {
                    if (AppUpdater.viaBackend(update)) {
                        backendDownloading = true
                        message = "正在下载安装包…"
                        scope.launch {
                            try {
                                // The progress callback runs on the IO thread.
                                withContext(Dispatchers.IO) {
                                    AppUpdater.downloadViaBackend(context, update) { done, total ->
                                        val text = if (total > 0) {
                                            "正在下载安装包… ${done * 100 / total}%"
                                        } else {
                                            "正在下载安装包… ${done / 1024 / 1024} MB"
                                        }
                                        // State changes are posted back to the composition scope
                                        // rather than set from IO. Integer percent: done = 5 MiB,
                                        // total = 10 MiB gives 50%.
                                        scope.launch { message = text }
                                    }
                                }
                                val file = AppUpdater.downloadedFile(context, update)
                                if (AppUpdater.verify(file, update.sha256)) {
                                    downloadedFile = file
                                    message = "下载完成，可以安装"
                                } else {
                                    file.delete()
                                    message = "安装包校验失败，已删除文件"
                                }
                            } catch (error: Exception) {
                                message = "下载失败：${error.message ?: "网络错误"}"
                            } finally {
                                // Reset even on failure, so the download button reappears.
                                backendDownloading = false
                            }
                        }
                    } else {
                        try {
                            downloadId = AppUpdater.download(context, update)
                            message = "正在下载安装包…"
                        } catch (error: Exception) {
                            message = error.message ?: "无法开始下载"
                        }
                    }
                }) {
                    Text("下载更新")
                }
            }
        },
        dismissButton = {
            if (!update.forceUpdate) {
                TextButton(onClick = onDismiss) { Text("以后再说") }
            }
        },
    )
}
