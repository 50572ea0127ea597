/*
 * Defines permission bit flags as distinct powers of two and renders a combined mask as joined
 * labels.
 */
package com.elnolin.esp32robot

object Perm {
    const val DRIVE = 1
    const val VIDEO = 2
    const val TALK = 4
    const val VOICE = 8
    const val IR = 16
    const val OTA = 32
    const val DEBUG = 64

    private val labels = listOf(
        DRIVE to "控车",
        VIDEO to "看视频",
        TALK to "对讲",
        VOICE to "语音助手",
        IR to "红外",
        OTA to "固件升级",
        DEBUG to "调试标定",
    )

    /**
     * Labels come out in list order. For example, perms 5 matches DRIVE and TALK, and unknown bits
     * are ignored.
     */
    fun describe(perms: Int): String = labels
        .filter { (perms and it.first) != 0 }
        .joinToString("、") { it.second }
        .ifBlank { "无" }
}
