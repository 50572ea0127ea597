package com.elnolin.esp32robot

import android.content.Context

class TalkStateCallback(
    private val talkActive: androidx.compose.runtime.MutableState<Boolean>,
    private val context: Context,
) : Function2<Boolean, String?, Unit> {
    override fun invoke(active: Boolean, message: String?) {
        talkActive.value = active
        if (message != null) {
            Toast.makeText(context, message, 0).show()
        }
    }
}
