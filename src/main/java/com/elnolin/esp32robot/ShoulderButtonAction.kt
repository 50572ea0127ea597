/*
 * Singleton callback that does nothing when invoked and returns Unit.
 */
package com.elnolin.esp32robot

object ShoulderButtonAction : () -> Unit {
    override fun invoke() = Unit
}
