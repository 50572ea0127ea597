package com.elnolin.esp32robot

class ImuSampleCallback(
    private val imuSample: androidx.compose.runtime.MutableState<ImuSample?>,
) : Function1<ImuSample, Unit> {
    override fun invoke(sample: ImuSample) {
        imuSample.value = sample
    }
}
