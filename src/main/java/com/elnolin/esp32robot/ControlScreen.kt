package com.elnolin.esp32robot

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 控制页。 */
@Composable
fun ControlScreen(session: UserSession, robot: SelectedRobot, onBack: () -> Unit) {
    Column(Modifier.padding(16.dp)) {
        TextButton(onClick = onBack) { Text("返回") }
        Text(robot.title)
    }
}
