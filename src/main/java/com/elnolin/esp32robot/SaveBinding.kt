package com.elnolin.esp32robot

import android.content.Context

private const val BINDING_PREFS = "robot_binding"

/** 持久化当前机器人的绑定（地址、视频端口、身份）。 */
fun saveBinding(context: Context, binding: RobotBinding) {
    context.getSharedPreferences(BINDING_PREFS, Context.MODE_PRIVATE).edit()
        .putString("username", binding.username)
        .putString("ip", binding.ipAddress)
        .putInt("stream_port", binding.streamPort)
        .putString("robot_id", binding.robotId)
        .putString("mac", binding.macAddress)
        .putString("auth_token", binding.authToken)
        .apply()
}

/** 读回 [saveBinding] 存下的绑定；没有存过时为 [RobotBinding.Empty]。 */
fun loadBinding(context: Context): RobotBinding {
    val p = context.getSharedPreferences(BINDING_PREFS, Context.MODE_PRIVATE)
    val empty = RobotBinding.Empty
    return RobotBinding(
        username = p.getString("username", empty.username) ?: empty.username,
        ipAddress = p.getString("ip", empty.ipAddress) ?: empty.ipAddress,
        streamPort = p.getInt("stream_port", empty.streamPort),
        robotId = p.getString("robot_id", empty.robotId) ?: empty.robotId,
        macAddress = p.getString("mac", empty.macAddress) ?: empty.macAddress,
        authToken = p.getString("auth_token", empty.authToken) ?: empty.authToken,
    )
}
