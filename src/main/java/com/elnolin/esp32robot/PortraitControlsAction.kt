/*
 * A no-op action: invoking it does nothing and returns Unit.
 */
package com.elnolin.esp32robot

object PortraitControlsAction : () -> Unit {
    override fun invoke() = Unit
}
