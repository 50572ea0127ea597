package com.elnolin.esp32robot

fun fetchRobotToken(
    context: android.content.Context,
    session: UserSession,
    robot: SelectedRobot,
) = BackendClient.token(context, session, robot.deviceId)
