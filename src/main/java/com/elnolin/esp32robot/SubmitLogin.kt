package com.elnolin.esp32robot

import android.content.Context

import androidx.compose.runtime.MutableState

/** Logs in with the entered credentials; the username is trimmed, the password is sent as typed. */
suspend fun submitLogin(
    context: Context,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
): UserSession = BackendClient.login(context, usernameState.value.trim(), passwordState.value)
