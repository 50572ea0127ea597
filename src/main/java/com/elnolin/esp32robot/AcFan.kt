/*
 * Four fan speeds, each with the Chinese label AcState.summary shows.
 */
package com.elnolin.esp32robot

enum class AcFan(val zh: String) { AUTO("自动"), LOW("低"), MID("中"), HIGH("高") }
