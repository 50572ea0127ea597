/*
 * Fetches a token for the selected robot, passing only its deviceId from the robot to
 * BackendClient.token.
 */
package com.elnolin.esp32robot

import android.content.Context

fun fetchRobotToken(
    context: Context,
    session: UserSession,
    robot: SelectedRobot,
) = BackendClient.token(context, session, robot.deviceId)
