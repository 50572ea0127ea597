/*
 * Mirrors the talk-active flag into shared state and shows any non-null message as a short toast;
 * a null message updates only the flag.
 */
package com.elnolin.esp32robot

import android.content.Context
import androidx.compose.runtime.MutableState

class TalkStateCallback(
    private val talkActive: MutableState<Boolean>,
    private val context: Context,
) : (Boolean, String?) -> Unit {
    override fun invoke(active: Boolean, message: String?) {
        talkActive.value = active
        if (message != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
