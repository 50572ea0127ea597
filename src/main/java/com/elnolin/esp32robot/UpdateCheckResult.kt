package com.elnolin.esp32robot

/** Result of an update check. */
sealed interface UpdateCheckResult {
    /**
     * Latest carries no data, and Available wraps the update found.
     */
    data object Latest : UpdateCheckResult
    data class Available(val update: AppUpdate) : UpdateCheckResult
}
