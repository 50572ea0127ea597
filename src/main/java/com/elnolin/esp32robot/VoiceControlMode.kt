/*
 * Declares the two voice control modes, Intercom and Xiaozhi.
 */
package com.elnolin.esp32robot

enum class VoiceControlMode { Intercom, Xiaozhi }
