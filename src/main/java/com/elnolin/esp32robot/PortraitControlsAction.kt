package com.elnolin.esp32robot

object PortraitControlsAction : Function0<Unit> {
    override fun invoke() = Unit
}
