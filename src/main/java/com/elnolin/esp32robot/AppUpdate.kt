/*
 * Describes an available app release; sha256 may be null.
 */
package com.elnolin.esp32robot

data class AppUpdate(val versionCode: Long, val versionName: String, val apkUrl: String,
                     val releaseNotes: String, val forceUpdate: Boolean, val sha256: String?)
