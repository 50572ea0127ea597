/*
 * Reads the selection when invoked and passes that quality to the save callback.
 */
package com.elnolin.esp32robot

import androidx.compose.runtime.MutableState

class QualitySave(
    private val onSave: (Int) -> Unit,
    private val selected: MutableState<Int>,
) : () -> Unit {
    override fun invoke() = onSave(selected.value)
}
