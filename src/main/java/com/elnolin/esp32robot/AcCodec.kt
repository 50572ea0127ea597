package com.elnolin.esp32robot

/**
 * 空调遥控编解码。
 *
 * - 一个 [AcCodec] 持有一个**基准帧模板**[template]；[bytes] 按状态造整帧字节。
 * - 状态 [AcState] 只暴露 电源/模式/温度/风速/扫风。
 * - [swingTogglePulses] 是扫风**单向翻转**帧；默认为 null。
 */
abstract class AcCodec {
    abstract val id: String
    abstract val title: String
    /** 基准帧模板（字节）。 */
    abstract val template: IntArray
    /**
     * These bounds are used by clamp, so encode never sends a temperature outside them.
     */
    open val minTemp = 16
    open val maxTemp = 30
    open val unit = "°C"
    open val freq = 38000
    open val swingInState = true          // false = 扫风是单向翻转

    /** 按状态造整帧字节。 */
    abstract fun bytes(s: AcState): IntArray
    /**
     * Turns frame bytes into alternating mark/space durations; go through encode so the
     * temperature is clamped first.
     */
    abstract fun pulses(b: IntArray): List<Int>
    /** = pulses(bytes(clamp(s)))。 */
    fun encode(s: AcState): List<Int> = pulses(bytes(clamp(s)))
    /** 由帧字节解码出状态。 */
    abstract fun decode(b: IntArray): AcState
    /** 单向扫风翻转帧；默认无。 */
    open fun swingTogglePulses(): List<Int>? = null
    /** 该模式下风速是否固定不可调。 */
    open fun fanFixed(mode: AcMode): Boolean = false

    /** 按本协议的温度范围钳制。 */
    fun clamp(s: AcState) = s.copy(temp = s.temp.coerceIn(minTemp, maxTemp))

    /** 持久化（"id:模板hex"）。 */
    fun persist(): String =
        "$id:" + template.joinToString("") { "%02X".format(it) }
}
