/*
 * Checks whether a newer build of this app is published, downloads its APK, checks the APK's
 * SHA-256 and hands it to the system package installer, and a Compose dialog drives those steps. A
 * check asks the backend first and falls back to a JSON manifest fetched over https from a URL
 * kept in a private preferences file. An update flagged with the backend prefix is streamed by
 * BackendClient, and any other is queued with the system DownloadManager. Both routes write to the
 * same path from downloadedFile, and verify and install read that path. The order is check, then
 * download, then verify once the file is complete, then install.
 */
package com.elnolin.esp32robot

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 温和升级：检查版本 → 系统 DownloadManager 后台下载（自带进度通知）→ 校验 →
 * FileProvider 拉起系统安装器。用户必须在系统弹窗里点确认，绝不静默安装。
 */
object AppUpdater {
    private const val APK_MIME = "application/vnd.android.package-archive"
    /**
     * Prepended to a backend-relative APK path so that viaBackend can pick the download route
     * later; downloadViaBackend strips it off again.
     */
    private const val BACKEND_PREFIX = "backend:"
    private const val PREF_FILE = "app_update"
    private const val KEY_MANUAL = "manual_manifest_url"
    private const val KEY_MQTT = "mqtt_manifest_url"

    /**
     * 实际生效的升级地址：手动填写优先；否则回退到经 MQTT 下发的地址。
     */
    fun manifestUrl(context: Context): String {
        // The manual URL and the MQTT-delivered URL live under two keys of one private preferences
        // file, and a missing key reads as an empty string.
        val prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        val manual = prefs.getString(KEY_MANUAL, "").orEmpty().trim()
        // A non-blank manual entry always wins, even if an MQTT address was also stored.
        if (manual.isNotBlank()) return manual
        val mqtt = prefs.getString(KEY_MQTT, "").orEmpty().trim()
        // When both are blank this returns "", and check(String) then rejects it through its
        // require.
        return if (mqtt.isNotBlank()) mqtt else ""
    }

    /** 手动填写的地址本身（可能为空）。 */
    fun manualManifestUrl(context: Context): String =
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getString(KEY_MANUAL, "").orEmpty()

    /**
     * Stores the value trimmed, so a field holding only spaces is later treated as unset.
     */
    fun setManualManifestUrl(context: Context, url: String) {
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY_MANUAL, url.trim()).apply()
    }

    /**
     * Writing this never overrides a manual URL that is already set, because manifestUrl reads the
     * manual key first.
     */
    fun setMqttManifestUrl(context: Context, url: String) {
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY_MQTT, url.trim()).apply()
    }

    /** 真实升级检查：先走后台，后台不可用才回退直链。 */
    suspend fun check(context: Context): UpdateCheckResult = withContext(Dispatchers.IO) {
        // Any exception from the backend is logged and turned into null, so a backend outage drops
        // through to the direct manifest instead of failing the check.
        val viaBackend = try {
            BackendClient.updateManifest(context)
        } catch (e: Exception) {
            Log.w("AppUpdater", "update check via backend failed, falling back to ${manifestUrl(context)}", e)
            null
        }
        // The fallback runs when the backend gave nothing, either by throwing or by returning
        // null.
        if (viaBackend != null) {
            val code = viaBackend.getLong("versionCode")
            // Equal codes count as up to date: a backend reporting 12 to an installed build 12
            // yields Latest.
            if (code <= BuildConfig.VERSION_CODE) return@withContext UpdateCheckResult.Latest
            val path = viaBackend.optString("apkPath")
            // The backend must give a path beginning with "/"; otherwise an
            // IllegalArgumentException ends the check, with no fallback to the manifest.
            require(path.startsWith("/")) { "后台没有给出安装包地址" }
            return@withContext UpdateCheckResult.Available(
                AppUpdate(
                    versionCode = code,
                    versionName = viaBackend.optString("versionName", code.toString()),
                    apkUrl = BACKEND_PREFIX + path, // 以 backend: 标记，供 viaBackend 识别
                    releaseNotes = viaBackend.optString("releaseNotes", "暂无更新说明"),
                    forceUpdate = viaBackend.optBoolean("forceUpdate", false),
                    sha256 = viaBackend.optString("sha256").trim().takeIf { it.isNotEmpty() },
                ),
            )
        }
        // Resolves the stored URL and runs the direct-manifest check.
        check(manifestUrl(context))
    }

    /**
     * True only for updates built by the backend branch of check(Context), which adds this prefix
     * to apkUrl.
     */
    fun viaBackend(update: AppUpdate) = update.apkUrl.startsWith(BACKEND_PREFIX)

    /** 经后台下载安装包到 downloadedFile，进度通过 onProgress 回调。 */
    fun downloadViaBackend(context: Context, update: AppUpdate, onProgress: (Long, Long) -> Unit) {
        // Writes to the same file downloadedFile returns, which the dialog then verifies.
        // onProgress is handed straight to BackendClient.download.
        BackendClient.download(
            context,
            update.apkUrl.removePrefix(BACKEND_PREFIX),
            downloadedFile(context, update),
            onProgress,
        )
    }

    suspend fun check(manifestUrl: String): UpdateCheckResult = withContext(Dispatchers.IO) {
        // Blank is what manifestUrl returns when no address is stored, so an unconfigured app
        // fails here with a readable message.
        require(manifestUrl.isNotBlank()) { "尚未配置升级接口地址（UPDATE_CHECK_URL）" }
        // 清单与安装包只走 https：明文下网络上的人可以连同 sha256 一起换掉它们。
        require(manifestUrl.startsWith("https://")) { "升级接口地址必须是 https" }

        // Keeps any existing query intact: a URL already ending in "?ch=beta" gets
        // "&packageName=…", and one with no "?" gets "?packageName=…".
        val separator = if ('?' in manifestUrl) '&' else '?'
        val checkUrl = buildString {
            append(manifestUrl)
            append(separator)
            append("packageName=").append(Uri.encode(BuildConfig.APPLICATION_ID))
            append("&versionCode=").append(BuildConfig.VERSION_CODE)
        }

        // The timeouts are in milliseconds: 10 s to connect and 15 s per read, so a hung server
        // ends the check with an exception instead of waiting forever.
        val connection = (URL(checkUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
        }
        try {
            // Any status outside 2xx throws IllegalStateException before the body is read, so an
            // error page is never parsed as a manifest.
            check(connection.responseCode in 200..299) {
                "升级接口请求失败：HTTP ${connection.responseCode}"
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            val versionCode = json.getLong("versionCode")

            // A missing versionCode makes getLong throw, and the finally block still closes the
            // connection.
            if (versionCode <= BuildConfig.VERSION_CODE) {
                return@withContext UpdateCheckResult.Latest
            }
            val apkUrl = json.getString("apkUrl")
            // 必须是 https 绝对直链。
            require(apkUrl.startsWith("https://")) { "安装包地址无效" }
            UpdateCheckResult.Available(
                AppUpdate(
                    versionCode = versionCode,
                    versionName = json.optString("versionName", versionCode.toString()),
                    apkUrl = apkUrl,
                    releaseNotes = json.optString("releaseNotes", "暂无更新说明"),
                    forceUpdate = json.optBoolean("forceUpdate", false),
                    sha256 = json.optString("sha256").trim().takeIf { it.isNotEmpty() },
                ),
            )
        } finally {
            // Runs on every exit, including the early Latest return and any thrown exception.
            connection.disconnect()
        }
    }

    /** 提交系统下载任务，返回 downloadId；完成时由 registerDownloadReceiver 注册的接收器回调。 */
    fun download(context: Context, update: AppUpdate): Long {
        // Removes a leftover file for the same versionCode, so the new download is saved under
        // exactly the name downloadedFile computes.
        downloadedFile(context, update).delete()
        // The notification stays up after completion, metered networks are allowed, and the target
        // sits in the app's external files directory.
        val request = DownloadManager.Request(Uri.parse(update.apkUrl))
            .setTitle("ESP32 小机器人 ${update.versionName}")
            .setDescription("正在下载安装包")
            .setMimeType(APK_MIME)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedOverMetered(true)
            .setDestinationInExternalFilesDir(
                context,
                Environment.DIRECTORY_DOWNLOADS,
                "updates/app-${update.versionCode}.apk",
            )
        // The returned id is what the completion broadcast carries, and the dialog matches against
        // it.
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        return manager.enqueue(request)
    }

    /**
     * This must build the same relative name as download's destination, or the completion handler
     * would find no file.
     */
    fun downloadedFile(context: Context, update: AppUpdate): File =
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates/app-${update.versionCode}.apk")

    suspend fun verify(file: File, expectedSha256: String?): Boolean = withContext(Dispatchers.IO) {
        // A missing hash skips the check and accepts the file as it is.
        if (expectedSha256 == null) return@withContext true
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(64 * 1024)
            // Reads 64 KiB at a time, so large APKs are hashed without being loaded into memory
            // whole.
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Every byte becomes two lowercase hex digits, so -1 becomes "ff". The comparison ignores
        // case, so an upper-case hash in the manifest still matches.
        digest.digest().joinToString("") { "%02x".format(it) }.equals(expectedSha256, ignoreCase = true)
    }

    /** true 表示已拉起系统安装器；false 表示被"允许安装未知来源"拦截，已引导去授权。 */
    fun install(context: Context, file: File): Boolean {
        // Without this permission, the system settings page for this package's unknown-source
        // toggle opens in place of the installer.
        if (!context.packageManager.canRequestPackageInstalls()) {
            val settingsIntent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            )
            context.startActivity(settingsIntent)
            return false
        }
        // The authority must match a FileProvider declared for this package, and the file must sit
        // under one of its configured paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        context.startActivity(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_MIME)
                // NEW_TASK lets a non-activity context start the installer, and the read grant
                // lets the installer open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
        )
        return true
    }

    /**
     * The caller must unregister the returned receiver, and the dialog does this in its
     * DisposableEffect.
     */
    fun registerDownloadReceiver(context: Context, onComplete: (downloadId: Long) -> Unit): BroadcastReceiver {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                if (intent.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                    // A broadcast without an id extra reports -1.
                    onComplete(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))
                }
            }
        }
        // The receiver fires for every finished DownloadManager job on the device, so callers
        // filter by id.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED,
        )
        return receiver
    }
}

@Composable
fun OnlineUpdateDialog(
    update: AppUpdate,
    onDismiss: () -> Unit,
) {
    val context: Context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Mutated from several coroutines below, and it is the only place errors and progress are
    // shown.
    var message by remember { mutableStateOf("发现新版本 ${update.versionName}，是否下载更新？") }
    var downloadId by remember { mutableStateOf<Long?>(null) }
    var downloadedFile by remember { mutableStateOf<File?>(null) }
    // The backend route has no DownloadManager id, so this flag alone marks it as busy.
    var backendDownloading by remember { mutableStateOf(false) }

    // Keyed on downloadId so the receiver is re-registered with the current id. The old receiver
    // is unregistered in onDispose before the new one is added.
    DisposableEffect(downloadId) {
        // Only the completion whose id matches the current download is handled. Broadcasts for any
        // other download are ignored.
        val receiver = AppUpdater.registerDownloadReceiver(context) { completedId ->
            if (completedId == downloadId) {
                // Verification suspends, so it runs in the composition's scope and not inside
                // onReceive.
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
                Text("当前版本：${BuildConfig.VERSION_NAME}（${BuildConfig.VERSION_CODE}）")
                Spacer(Modifier.height(8.dp))
                Text(message)
                // The bar is indeterminate; backend progress shows only in the message text.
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
                        // Set before launching, so the download button disappears at once.
                        backendDownloading = true
                        message = "正在下载安装包…"
                        scope.launch {
                            try {
                                // The progress callback runs on the IO thread.
                                withContext(Dispatchers.IO) {
                                    // Blocks this IO coroutine until BackendClient.download
                                    // returns; a size of zero or less falls back to whole
                                    // megabytes, so 3,500,000 bytes shows "3 MB".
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
                                // The same path downloadViaBackend wrote to.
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
                            // Setting the id re-keys the DisposableEffect, which registers a
                            // receiver that waits for this id.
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
                // Hidden for forced updates, so there the only way out is to download and install.
                TextButton(onClick = onDismiss) { Text("以后再说") }
            }
        },
    )
}
