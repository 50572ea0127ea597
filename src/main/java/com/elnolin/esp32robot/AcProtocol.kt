/*
 * Helpers that turn bytes into mark/space pulses, find header starts and reverse bits.
 */
package com.elnolin.esp32robot

/** 追加一个字节：每位先 mark 后 space，LSB 先。 */
internal fun MutableList<Int>.lsbBits(b: Int, mark: Int, zero: Int, one: Int) {
    for (i in 0 until 8) {
        // Each bit adds a mark and a space, so one byte appends 16 entries.
        add(mark)
        add(if ((b shr i) and 1 == 1) one else zero)
    }
}

/** MSB-first 写一字节。 */
internal fun MutableList<Int>.msbBits(b: Int, mark: Int, zero: Int, one: Int) {
    for (i in 7 downTo 0) {
        add(mark)
        add(if ((b shr i) and 1 == 1) one else zero)
    }
}

/** [mark,space] 头模式的逐位扫描：返回所有候选起点。 */
internal fun headerStarts(p: List<Int>, minLen: Int, mark: IntRange, space: IntRange): List<Int> =
    (0..p.size - minLen).filter { p[it] in mark && p[it + 1] in space }

/** 字节位翻转。 */
internal fun Int.reverse8(): Int {
    var x = this; var r = 0
    // Bit i maps to bit 7-i, so 0x01 becomes 0x80; bits above 7 are dropped.
    repeat(8) { if ((x shr it) and 1 == 1) r = r or (1 shl (7 - it)) }
    return r
}
