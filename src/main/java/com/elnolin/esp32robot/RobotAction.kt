/*
 * Fixed set of robot control commands, each carrying the display label string shown for it.
 */
package com.elnolin.esp32robot

enum class RobotAction(val label: String) {
    DriveForward("前进"),
    DriveBackward("后退"),
    DriveLeft("左移"),
    DriveRight("右移"),
    TurretUp("摄像头上仰"),
    TurretDown("摄像头下俯"),
    TurretLeft("车身左转"),
    TurretRight("车身右转"),
    开火("开火"),
    Voice("语音开关"),
    停止("停止")
}
