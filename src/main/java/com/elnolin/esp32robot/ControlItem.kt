/*
 * Enumerates six control groups, each tied to a fixed string key that is separate from its
 * constant name.
 */
package com.elnolin.esp32robot

enum class ControlItem(val key: String) {
    MoveJoystick("moveJoystick"),
    TurretJoystick("turretJoystick"),
    FaceButtons("faceButtons"),
    SystemButtons("systemButtons"),
    LeftShoulder("leftShoulder"),
    RightShoulder("rightShoulder"),
}
