/*
 * Keeps only the latest IMU sample by overwriting the shared state on every call.
 */
package com.elnolin.esp32robot

import androidx.compose.runtime.MutableState

class ImuSampleCallback(
    private val imuSample: MutableState<ImuSample?>,
) : (ImuSample) -> Unit {
    override fun invoke(sample: ImuSample) {
        imuSample.value = sample
    }
}
