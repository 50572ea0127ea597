/*
 * Handles a manifest URL pushed over MQTT by saving it with AppUpdater, then launching an update
 * check and storing any available update as pending.
 */
package com.elnolin.esp32robot

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MqttManifestCallback(
    private val context: Context,
    private val scope: CoroutineScope,
    private val pendingUpdate: MutableState<AppUpdate?>,
) : (String) -> Unit {
    override fun invoke(manifestUrl: String) {
        // 记下 MQTT 推送的 manifest 地址
        AppUpdater.setMqttManifestUrl(context, manifestUrl)
        // 立即检查更新，有新版本就记为待处理更新
        scope.launch {
            // Results other than Available and any exception both leave pendingUpdate unchanged;
            // failures are only logged.
            try {
                val result = AppUpdater.check(context)
                if (result is UpdateCheckResult.Available) {
                    pendingUpdate.value = result.update
                }
            } catch (e: Exception) {
                Log.w("AppUpdater", "MQTT update check failed", e)
            }
        }
    }
}
