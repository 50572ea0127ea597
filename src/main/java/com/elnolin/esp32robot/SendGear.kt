/*
 * Sends a gear through the client; if setGear returns false, a short toast is shown on the main
 * dispatcher, otherwise nothing is shown.
 */
package com.elnolin.esp32robot

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendGear(client: RobotMqttClient, gear: Int, context: Context) {
    val sent = client.setGear(gear)
    if (!sent) {
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "小车连接尚未就绪", Toast.LENGTH_SHORT).show()
        }
    }
}
