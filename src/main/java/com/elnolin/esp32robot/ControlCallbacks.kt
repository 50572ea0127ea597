/*
 * Bundles the control handlers and voice flags into one value so they can be passed together;
 * drive and turret each take two floats and have their own release callback.
 */
package com.elnolin.esp32robot

data class ControlCallbacks(
    val onOpenSettings: () -> Unit,
    val onOpenMapping: () -> Unit,
    val onOpenLayout: () -> Unit,
    val onDrive: (Float, Float) -> Unit,
    val onTurret: (Float, Float) -> Unit,
    val onDriveRelease: () -> Unit,
    val onTurretRelease: () -> Unit,
    val onFire: () -> Unit,
    val talkActive: Boolean,
    val xiaozhiActive: Boolean,
    val voiceMode: VoiceControlMode,
    val onPrimaryVoice: () -> Unit,
    val onToggleVoiceMode: () -> Unit,
    val onXiaozhi: () -> Unit,
    val onStop: () -> Unit,
)
