/*
 * Packs an air-conditioner state into a six-byte frame with a trailing checksum, and reads one
 * back. Bit 0x20 of the copied template's byte 2 chooses Fahrenheit or Celsius, which sets
 * minTemp, the base for the five-bit temperature offset. frames turns a frame into pulse lengths,
 * and find recovers a checked frame from captured pulses for decode.
 */
package com.elnolin.esp32robot

class MideaCodec(tpl: IntArray) : AcCodec() {
    override val id = "midea"
    override val title = "美的协议（新版）"
    override val template = tpl.copyOf()
    private val fahrenheit = template[2] and 0x20 != 0
    override val minTemp = if (fahrenheit) 62 else 17
    override val maxTemp = if (fahrenheit) 86 else 30
    override val unit = if (fahrenheit) "°F" else "°C"
    override val swingInState = false
    private val modeCode = mapOf(
        AcMode.COOL to 0, AcMode.DRY to 1, AcMode.AUTO to 2,
        AcMode.HEAT to 3, AcMode.FAN to 4
    )

    override fun bytes(s: AcState): IntArray {
        // Byte 1 holds power in bit 7, the template's 0x20 bit, the fan ordinal in bits 3–4 and
        // the mode code in bits 0–2. Byte 2 keeps the template's top three bits over temp minus
        // minTemp, e.g. 24 °C gives 7.
        val b = intArrayOf(
            0xA1,
            (if (s.power) 0x80 else 0) or (template[1] and 0x20) or (s.fan.ordinal shl 3) or modeCode.getValue(s.mode),
            (template[2] and 0xE0) or ((s.temp - minTemp) and 0x1F),
            0xFF,
            0xFF,
            0
        )
        b[5] = sum(b)
        return b
    }
    override fun pulses(b: IntArray) = frames(b)
    override fun decode(b: IntArray) = AcState(
        b[1] shr 7 == 1,
        modeCode.entries.firstOrNull { it.value == (b[1] and 7) }?.key ?: AcMode.COOL,
        (b[2] and 0x1F) + minTemp,
        AcFan.values()[(b[1] shr 3) and 3]
    )
    override fun swingTogglePulses() = frames(intArrayOf(0xA2, 0x01, 0xFF, 0xFF, 0xFF, 0x7C))

    companion object {
        val DEFAULT = intArrayOf(0xA1, 0x80, 0x46, 0xFF, 0xFF, 0)

        // Applies reverse8 to bytes 0–4 and sums them, keeps the low byte of 256 minus the sum,
        // then applies reverse8 again. Byte 5 is not read, so a received frame can be checked
        // against its own last byte.
        fun sum(b: IntArray): Int {
            val t = (0 until 5).sumOf { b[it].reverse8() }
            return ((256 - t) and 0xFF).reverse8()
        }

        // Sends the frame once as-is and once with every byte inverted.
        private fun frames(b: IntArray): List<Int> {
            val out = mutableListOf<Int>()
            for (inv in listOf(false, true)) {
                if (inv) out += 5160
                out += listOf(4420, 4350)
                b.forEach { out.msbBits(if (inv) it.inv() and 0xFF else it, 570, 500, 1580) }
                out += 570
            }
            return out
        }

        fun find(p: List<Int>): IntArray? {
            // Returns the first candidate that starts with 0xA1 and passes sum, else null.
            for (s in headerStarts(p, 98, 3800..5200, 3800..5200)) {
                val b = IntArray(6)
                // A long space after each mark is a 1 bit, MSB first.
                for (i in 0 until 48) if (p[s + 3 + i * 2] > 1000) b[i / 8] = b[i / 8] or (1 shl (7 - i % 8))
                if (b[0] == 0xA1 && sum(b) == b[5]) return b
            }
            return null
        }
    }
}
