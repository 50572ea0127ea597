/*
 * Binds the robot off the main thread, then reloads the robot list into the state.
 */
package com.elnolin.esp32robot

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun bindAndRefreshRobots(
    context: Context,
    session: UserSession,
    r: RobotEntry,
    robotsState: MutableState<List<RobotEntry>>,
) {
    withContext(Dispatchers.IO) {
        bindRobot(context, session, r)
    }
    val robots = withContext(Dispatchers.IO) {
        refreshRobotsAfterBind(context, session)
    }
    // Runs only if both backend calls return without throwing.
    robotsState.value = robots
}
