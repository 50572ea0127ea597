package com.elnolin.esp32robot

import android.content.Context

/** Fetches the robots visible to the session. */
suspend fun loadRobots(context: Context, session: UserSession): List<RobotEntry> =
    BackendClient.robots(context, session)
