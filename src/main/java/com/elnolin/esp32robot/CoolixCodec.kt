/*
 * Converts an air-conditioner AcState to and from a three-byte frame. bytes builds the frame, and
 * frames turns it into a pulse list that is sent twice, with each byte followed by its complement.
 * find scans captured pulses back into three bytes, which decode maps to an AcState. Power-off and
 * swing toggle use fixed frames.
 */
package com.elnolin.esp32robot

/** 美的协议（R05D）：高位先发，每个字节后跟其反码；关机为独立的一帧。 */
class CoolixCodec : AcCodec() {
    override val id = "coolix"
    override val title = "美的协议（R05D）"
    override val template = intArrayOf(0xB2)
    override val minTemp = 17

    /**
     * Indexed by temp minus 17, so it covers 17 to 30; decode reverses it with indexOf.
     */
    private val tempCode = intArrayOf(0, 1, 3, 2, 6, 7, 5, 4, 12, 13, 9, 8, 10, 11) // 17..30
    private val fanCode = mapOf(AcFan.AUTO to 5, AcFan.LOW to 4, AcFan.MID to 2, AcFan.HIGH to 1)
    private val modeCode = mapOf(AcMode.COOL to 0, AcMode.DRY to 1, AcMode.FAN to 1, AcMode.AUTO to 2, AcMode.HEAT to 3)

    override fun fanFixed(mode: AcMode): Boolean = mode == AcMode.AUTO || mode == AcMode.DRY

    override fun bytes(s: AcState): IntArray {
        if (!s.power) return intArrayOf(0xB2, 0x7B, 0xE0)
        // In AUTO and DRY the fan field is 0, which decode reads back as AUTO because 0 is not in
        // fanCode.
        val faned = if (fanFixed(s.mode)) 0 else fanCode.getValue(s.fan)
        // FAN sends 14, which is not in tempCode, so decode can tell FAN from DRY even though both
        // use mode code 1.
        val temped = if (s.mode == AcMode.FAN) 14 else tempCode[s.temp - 17]
        return intArrayOf(
            0xB2,
            (faned shl 5) or 0x1F,
            (temped shl 4) or (modeCode.getValue(s.mode) shl 2),
        )
    }

    override fun pulses(b: IntArray) = frames(b)

    override fun decode(b: IntArray): AcState {
        // 关机帧
        if (b[1] == 0x7B && b[2] == 0xE0) return AcState(false)
        val t = b[2] shr 4
        val mode = when ((b[2] shr 2) and 3) {
            0 -> AcMode.COOL
            1 -> if (t == 14) AcMode.FAN else AcMode.DRY
            2 -> AcMode.AUTO
            else -> AcMode.HEAT
        }
        val ti = tempCode.indexOf(t)
        // An unknown code, such as the 14 sent in FAN mode, falls back to 26.
        val temp = if (ti < 0) 26 else ti + 17
        val fan = fanCode.entries.firstOrNull { it.value == b[1] shr 5 }?.key ?: AcFan.AUTO
        return AcState(true, mode, temp, fan)
    }

    override fun swingTogglePulses(): List<Int> = frames(intArrayOf(0xB2, 0x6B, 0xE0))

    override var swingInState = false
        private set

    companion object {
        private fun frames(b: IntArray): List<Int> {
            val out = mutableListOf<Int>()
            for (rep in 0 until 2) {
                // The gap comes only before the second copy.
                if (rep > 0) out += 5170
                out += listOf(4430, 4360)
                for (x in b) {
                    out.msbBits(x, 565, 508, 1585)
                    out.msbBits(x.inv() and 0xFF, 565, 508, 1585)
                }
                out += 565
            }
            return out
        }

        fun find(p: List<Int>): IntArray? {
            for (s in headerStarts(p, 98, 3800..5200, 3800..5200)) {
                val b = IntArray(6)
                // Reads 48 bits into six bytes, most significant bit first; a duration above 1000
                // sets the bit.
                for (i in 0 until 48) if (p[s + 3 + i * 2] > 1000) b[i / 8] = b[i / 8] or (0x80 shr (i % 8))
                if (b[0] != 0xB2) continue
                // 每个字节都须与其后的反码字节互补
                if (!(0..2).all { (b[it * 2] xor b[it * 2 + 1]) == 0xFF }) continue
                // Keeps only the uncomplemented bytes, the same three-byte form that bytes
                // returns.
                return intArrayOf(b[0], b[2], b[4])
            }
            return null
        }
    }
}
