/*
 * powerButton picks the first power-like button, else the first button, else null.
 */
package com.elnolin.esp32robot

data class IrModel(val name: String, val buttons: List<IrButton>) {
    val powerButton: IrButton?
        get() = buttons.firstOrNull { IrButton.isPowerLike(it) } ?: buttons.firstOrNull()
}
