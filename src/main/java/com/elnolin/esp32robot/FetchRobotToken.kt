package com.elnolin.esp32robot

private fun fetchRobotToken(
    context: android.content.Context,
    session: UserSession,
    robot: SelectedRobot,
) = BackendClient.token(context, session, robot.deviceId)
