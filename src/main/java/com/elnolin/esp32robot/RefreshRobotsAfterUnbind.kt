/*
 * Refetches the full robot list, the same backend call as loadRobots.
 */
package com.elnolin.esp32robot

import android.content.Context

suspend fun refreshRobotsAfterUnbind(context: Context, session: UserSession): List<RobotEntry> =
    BackendClient.robots(context, session)
