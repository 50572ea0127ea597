package com.elnolin.esp32robot

import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/** 启动页：初始化界面语言，再按登录与选车状态显示登录、机器人列表或控制页。 */
class MainActivity : ComponentActivity() {
    /** 控制页打开期间，实体键盘与手柄事件交给它。 */
    var peripheralInput: PeripheralInputController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiText.init(this)
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) { App() }
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        peripheralInput?.handleKey(event) == true || super.dispatchKeyEvent(event)

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
        peripheralInput?.handleMotion(event) == true || super.dispatchGenericMotionEvent(event)
}

@Composable
fun App() {
    val context = LocalContext.current
    var session by remember { mutableStateOf(BackendClient.loadSession(context)) }
    var selected by remember { mutableStateOf(BackendClient.loadSelected(context)) }
    val currentSession = session
    val currentRobot = selected
    when {
        currentSession == null -> LoginScreen(onLoggedIn = { session = it })
        currentRobot == null -> RobotListScreen(
            session = currentSession,
            onOpen = { robot ->
                BackendClient.saveSelected(context, robot)
                selected = robot
            },
            onLoggedOut = { session = null },
        )
        else -> ControlScreen(
            session = currentSession,
            robot = currentRobot,
            onBack = {
                BackendClient.saveSelected(context, null)
                selected = null
            },
        )
    }
}

/** 界面语言选择：“自动”与 [UiText.languages]，选中后重建界面。 */
@Composable
fun LanguageMenu() {
    val context = LocalContext.current
    var open by remember { mutableStateOf(false) }
    val current = UiText.selected(context)
    Box {
        TextButton(onClick = { open = true }) {
            Text("语言：" + (UiText.languages[current] ?: UiText.translate("自动")))
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            (listOf("auto" to "自动") + UiText.languages.toList()).forEach { (tag, name) ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = {
                        open = false
                        // 设置对话框里的 LocalContext 是包着 Activity 的 ContextWrapper，逐层找到 Activity。
                        generateSequence(context) { (it as? android.content.ContextWrapper)?.baseContext }
                            .firstNotNullOfOrNull { it as? android.app.Activity }?.let { UiText.change(it, tag) }
                    },
                )
            }
        }
    }
}
