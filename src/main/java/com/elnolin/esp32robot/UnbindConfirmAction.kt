/*
 * Handles a confirmed unbind: it clears the dialog state at once, then runs the unbind and the
 * list reload one after the other on the IO dispatcher.
 */
package com.elnolin.esp32robot

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Closes the unbind dialog, unbinds the robot and reloads the robot list.
class UnbindConfirmAction(
    private val robot: RobotEntry,
    private val confirmUnbindState: MutableState<RobotEntry?>,
    private val context: Context,
    private val session: UserSession,
    private val robotsState: MutableState<List<RobotEntry>>,
    private val scope: CoroutineScope,
    private val busyIdState: MutableState<String?>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Cleared before the launched work, so the dialog closes without waiting for the IO calls.
        confirmUnbindState.value = null
        scope.act(busyIdState, errorState, robot) {
            withContext(Dispatchers.IO) { unbindRobot(context, session, robot) }
            // The reload starts only after the unbind returns; if the unbind throws, the reload is
            // skipped.
            val nextRobots = withContext(Dispatchers.IO) { loadRobots(context, session) }
            // Assigned after withContext returns, so the write happens outside the IO dispatcher.
            robotsState.value = nextRobots
        }
    }
}
