/*
 * Asks the backend to bind the robot by its device id.
 */
package com.elnolin.esp32robot

import android.content.Context

suspend fun bindRobot(
    context: Context,
    session: UserSession,
    r: RobotEntry,
) {
    BackendClient.bind(context, session, r.deviceId)
}
