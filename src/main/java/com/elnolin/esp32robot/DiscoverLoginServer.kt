package com.elnolin.esp32robot

import android.content.Context

/** Looks up the backend server used by the login screen. */
suspend fun discoverLoginServer(context: Context): BackendServer? =
    BackendClient.discover(context)
