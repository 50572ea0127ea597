/*
 * Sets the shared selection to this option's quality whenever invoked, ignoring the checked flag.
 */
package com.elnolin.esp32robot

import androidx.compose.runtime.MutableState

class QualityOptionSelect(
    private val quality: Int,
    private val selected: MutableState<Int>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selected.value = quality
    }
}
