/*
 * Wraps the platform Toast so every message text passes through UiText.translate first; a null
 * text becomes an empty string before translation.
 */
package com.elnolin.esp32robot

import android.content.Context

object Toast {
    const val LENGTH_SHORT = android.widget.Toast.LENGTH_SHORT
    const val LENGTH_LONG = android.widget.Toast.LENGTH_LONG

    fun makeText(context: Context, text: CharSequence?, duration: Int): android.widget.Toast {
        return android.widget.Toast.makeText(
            context,
            UiText.translate(text?.toString().orEmpty()),
            duration,
        )
    }
}
