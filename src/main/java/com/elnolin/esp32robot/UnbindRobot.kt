/*
 * Asks the backend to unbind the robot by its device id.
 */
package com.elnolin.esp32robot

import android.content.Context

suspend fun unbindRobot(
    context: Context,
    session: UserSession,
    r: RobotEntry,
) {
    BackendClient.unbind(context, session, r.deviceId)
}
