package com.elnolin.esp32robot

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 机器人列表。 */
@Composable
fun RobotListScreen(session: UserSession, onOpen: (SelectedRobot) -> Unit, onLoggedOut: () -> Unit) {
    Column(Modifier.padding(16.dp)) {
        Text(session.display)
    }
}
