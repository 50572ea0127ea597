package com.elnolin.esp32robot

/**
 * 单个控件相对默认位置的偏移。
 */
data class ControlOffset(
    val x: Float = 0f,
    val y: Float = 0f,
)
