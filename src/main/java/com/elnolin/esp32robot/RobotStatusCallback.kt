/*
 * Processes each device status: every status is recorded in the discovered map, while only the
 * robot matching the bound MAC updates deviceStatus, can apply an AC state and can rewrite the
 * binding.
 */
package com.elnolin.esp32robot

import android.content.Context
import androidx.compose.runtime.MutableState

class RobotStatusCallback(
    private val acApplyMemo: AcApplyMemo,
    private val context: Context,
    private val binding: MutableState<RobotBinding>,
    private val deviceStatus: MutableState<DeviceStatus>,
    private val discoveredDevices: MutableState<Map<String, DeviceStatus>>,
) : (DeviceStatus) -> Unit {
    override fun invoke(status: DeviceStatus) {
        val selectedDeviceId = RobotMqttClient.deviceIdFromMac(binding.value.macAddress)
        if (status.robotId == selectedDeviceId) {
            deviceStatus.value = status
        }
        // A fresh map copy is assigned so the state sees a new value; a repeated robotId replaces
        // its old entry.
        val discovered = discoveredDevices.value.toMutableMap()
        discovered[status.robotId] = status
        discoveredDevices.value = discovered
        // 底盘 AC 推送：只在本地应用 IR 配方；相同的 ac 在 30s 内不重复应用
        val now = System.currentTimeMillis()
        if (status.robotId == selectedDeviceId && !status.retainedSnapshot && status.ac != null) {
            // Example: the same ac seen 10 s after the last apply is skipped, 31 s after is
            // applied again; a different ac applies at once.
            val dup = status.ac == acApplyMemo.ac && now - acApplyMemo.at < 30_000L
            if (!dup) {
                acApplyMemo.ac = status.ac
                acApplyMemo.at = now
                IrLibrary.applyRobotAcState(context, status.ac)
            }
        }
        // 选中设备上报的 IPv6 或 H.264 端口与绑定不一致时，覆盖写回绑定并持久化
        if (status.robotId == selectedDeviceId &&
            status.ipv6.isNotBlank() &&
            (normalizeIpv6Literal(binding.value.ipAddress) != status.ipv6 ||
                binding.value.streamPort != status.h264Port)
        ) {
            binding.value = binding.value.copy(
                ipAddress = status.ipv6,
                streamPort = status.h264Port,
            )
            // Blank IPv6 reports never reach here; the rewritten binding is saved at once.
            saveBinding(context, binding.value)
        }
    }
}
