package com.elnolin.esp32robot

private object PortraitControlsAction : Function0<Unit> {
    override fun invoke() = Unit
}
