/*
 * Packs an AcState into a copy of the template with a checksum nibble, expands the bytes into
 * mark/space durations sent as two four-byte halves, and decodes state back; find locates such
 * frames in captured durations.
 */
package com.elnolin.esp32robot

/** 格力 8 字节协议。 */
class GreeCodec(tpl: IntArray) : AcCodec() {
    override val id = "gree"
    override val title = "格力协议"
    override val template = tpl.copyOf()

    override fun bytes(s: AcState): IntArray {
        val b = template.copyOf()
        // Bits 0-2 hold mode, bit 3 power, bits 4-5 fan and bit 6 swing; mode ordinal 1, power on
        // and fan ordinal 2 give 1+8+32 = 41.
        b[0] = s.mode.ordinal or (if (s.power) 8 else 0) or (s.fan.ordinal shl 4) or (if (s.swing) 64 else 0)
        // Temperatures 16-31 fit the low nibble, so 24 becomes 8.
        b[1] = (s.temp - 16) and 0x0F
        b[2] = b[2] and 0xE0
        b[4] = (b[4] and 0xF0) or (if (s.swing) 1 else 0)
        // This runs last because sum reads bytes 0-6.
        b[7] = (b[7] and 0x0F) or (sum(b) shl 4)
        return b
    }

    override fun pulses(b: IntArray): List<Int> {
        val out = mutableListOf(9000, 4500)
        for (k in 0..3) out.lsbBits(b[k], 620, 540, 1600)
        // These are the fixed bits between the halves that find expects at offsets 67, 69 and 71,
        // then the long gap it checks at offset 73.
        out += listOf(620, 540, 620, 1600, 620, 540); out += listOf(620, 19980)
        for (k in 4..7) out.lsbBits(b[k], 620, 540, 1600)
        out += 620
        return out
    }

    override fun decode(b: IntArray) = AcState(
        power = (b[0] shr 3) and 1 == 1,
        mode = AcMode.values()[(b[0] and 7).coerceAtMost(4)],
        temp = 16 + (b[1] and 0x0F),
        fan = AcFan.values()[(b[0] shr 4) and 3],
        swing = (b[0] shr 6) and 1 == 1,
    )

    companion object {
        val DEFAULT = intArrayOf(0x00, 0x00, 0x20, 0x50, 0x00, 0x40, 0x00, 0x00)

        fun sum(b: IntArray): Int {
            // The checksum is a seed of 10 plus the low nibbles of bytes 0-3 and the high nibbles
            // of bytes 4-6, kept to four bits.
            var s = 10
            for (k in 0..3) s += b[k] and 0x0F
            for (k in 4..6) s += b[k] shr 4
            return s and 0x0F
        }

        fun find(p: List<Int>): IntArray? {
            for (i in headerStarts(p, 139, 8000..10000, 4000..5200)) {
                if (p[i + 73] in 15000..25000 &&
                    !bit(p, i, 67) && bit(p, i, 69) && !bit(p, i, 71)
                ) {
                    val b = IntArray(8)
                    for (k in 0..3) for (j in 0..7) if (bit(p, i, 3 + (k * 8 + j) * 2)) b[k] = b[k] or (1 shl j)
                    for (k in 0..3) for (j in 0..7) if (bit(p, i, 75 + (k * 8 + j) * 2)) b[k + 4] = b[k + 4] or (1 shl j)
                    if (sum(b) == (b[7] shr 4)) return b
                }
            }
            return null
        }

        // A space longer than 1000 µs reads as a 1 bit.
        private fun bit(p: List<Int>, i: Int, k: Int) = p[i + k] > 1000
    }
}
