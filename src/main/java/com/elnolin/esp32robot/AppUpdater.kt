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
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 温和升级：检查版本 → 系统 DownloadManager 后台下载（自带进度通知）→ 校验 →
 * FileProvider 拉起系统安装器。用户必须在系统弹窗里点确认，绝不静默安装。
 */
object AppUpdater {
    private const val APK_MIME = "application/vnd.android.package-archive"
    private const val BACKEND_PREFIX = "backend:"
    private const val PREF_FILE = "app_update"
    private const val KEY_MANUAL = "manual_manifest_url"
    private const val KEY_MQTT = "mqtt_manifest_url"

    /**
     * 实际生效的升级地址：手动填写优先；否则回退到经 MQTT 下发的地址。
     */
    fun manifestUrl(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        val manual = prefs.getString(KEY_MANUAL, "").orEmpty().trim()
        if (manual.isNotBlank()) return manual
        val mqtt = prefs.getString(KEY_MQTT, "").orEmpty().trim()
        return if (mqtt.isNotBlank()) mqtt else ""
    }

    /** 手动填写的地址本身（可能为空）。 */
    fun manualManifestUrl(context: Context): String =
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getString(KEY_MANUAL, "").orEmpty()

    fun setManualManifestUrl(context: Context, url: String) {
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY_MANUAL, url.trim()).apply()
    }

    fun setMqttManifestUrl(context: Context, url: String) {
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY_MQTT, url.trim()).apply()
    }

    /** 真实升级检查：先走后台，后台不可用才回退直链。 */
    suspend fun check(context: Context): UpdateCheckResult = withContext(Dispatchers.IO) {
        val viaBackend = try {
            BackendClient.updateManifest(context)
        } catch (e: Exception) {
            Log.w("AppUpdater", "update check via backend failed, falling back to ${manifestUrl(context)}", e)
            null
        }
        if (viaBackend != null) {
            val code = viaBackend.getLong("versionCode")
            if (code <= 27L) return@withContext UpdateCheckResult.Latest
            val path = viaBackend.optString("apkPath")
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
        check(manifestUrl(context))
    }

    fun viaBackend(update: AppUpdate) = update.apkUrl.startsWith(BACKEND_PREFIX)

    /** 经后台下载安装包到 downloadedFile，进度通过 onProgress 回调。 */
    fun downloadViaBackend(context: Context, update: AppUpdate, onProgress: (Long, Long) -> Unit) {
        BackendClient.download(
            context,
            update.apkUrl.removePrefix(BACKEND_PREFIX),
            downloadedFile(context, update),
            onProgress,
        )
    }

    suspend fun check(manifestUrl: String): UpdateCheckResult = withContext(Dispatchers.IO) {
        require(manifestUrl.isNotBlank()) { "尚未配置升级接口地址（UPDATE_CHECK_URL）" }

        val separator = if ('?' in manifestUrl) '&' else '?'
        val checkUrl = buildString {
            append(manifestUrl)
            append(separator)
            append("packageName=").append(Uri.encode("com.elnolin.esp32robot"))
            append("&versionCode=").append(27)
        }

        val connection = (URL(checkUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
        }
        try {
            check(connection.responseCode in 200..299) {
                "升级接口请求失败：HTTP ${connection.responseCode}"
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            val versionCode = json.getLong("versionCode")

            if (versionCode <= 27L) {
                return@withContext UpdateCheckResult.Latest
            }
            val apkUrl = json.getString("apkUrl")
            // 必须是 http(s) 绝对直链。
            require(apkUrl.startsWith("https://") || apkUrl.startsWith("http://")) { "安装包地址无效" }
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
            connection.disconnect()
        }
    }

    /** 提交系统下载任务，返回 downloadId；完成时由 registerDownloadReceiver 注册的接收器回调。 */
    fun download(context: Context, update: AppUpdate): Long {
        downloadedFile(context, update).delete()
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
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        return manager.enqueue(request)
    }

    fun downloadedFile(context: Context, update: AppUpdate): File =
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates/app-${update.versionCode}.apk")

    suspend fun verify(file: File, expectedSha256: String?): Boolean = withContext(Dispatchers.IO) {
        if (expectedSha256 == null) return@withContext true
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        digest.digest().joinToString("") { "%02x".format(it) }.equals(expectedSha256, ignoreCase = true)
    }

    /** true 表示已拉起系统安装器；false 表示被"允许安装未知来源"拦截，已引导去授权。 */
    fun install(context: Context, file: File): Boolean {
        if (!context.packageManager.canRequestPackageInstalls()) {
            val settingsIntent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            )
            context.startActivity(settingsIntent)
            return false
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        context.startActivity(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_MIME)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
        )
        return true
    }

    fun registerDownloadReceiver(context: Context, onComplete: (downloadId: Long) -> Unit): BroadcastReceiver {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                if (intent.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                    onComplete(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))
                }
            }
        }
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED,
        )
        return receiver
    }
}
