package com.elnolin.esp32robot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 登录页：显示经 MQTT 找到的后台，用户名、密码与登录按钮，出错显示后台给的原因；下方是升级检查。 */
@Composable
fun LoginScreen(onLoggedIn: (UserSession) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val server = remember { mutableStateOf("正在查找后台…") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // discover 最多阻塞 6 秒，放到 IO 线程。
        val srv = withContext(Dispatchers.IO) { discoverLoginServer(context) }
        server.value = srv?.let {
            val host = it.ipv6.ifBlank { it.ipv4 }
            "后台：" + (if (':' in host) "[$host]" else host) + ":" + it.port
        } ?: "未找到后台"
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("ESP32 小机器人", style = MaterialTheme.typography.headlineSmall)
        LanguageMenu()
        Text(server.value)
        OutlinedTextField(
            value = username.value,
            onValueChange = { username.value = it },
            label = { Text("用户名") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("username"),
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = { Text("密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth().testTag("password"),
        )
        Button(
            onClick = {
                busy.value = true
                error.value = null
                scope.launch {
                    try {
                        onLoggedIn(withContext(Dispatchers.IO) { submitLogin(context, username, password) })
                    } catch (e: Exception) {
                        error.value = e.message ?: "登录失败"
                    } finally {
                        busy.value = false
                    }
                }
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth().testTag("login"),
        ) {
            Text("登录")
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        UpdateCheck()
    }
}
