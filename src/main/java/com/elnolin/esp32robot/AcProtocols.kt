/*
 * Registry of built-in AC codecs: lists presets, rebuilds a codec from its "id:hex" string, and
 * detects a codec and starting state from sampled buttons.
 */
package com.elnolin.esp32robot

// ==================== 注册表 / 持久化 / 自动识别 ====================

object AcProtocols {
    /** 预设型号（内嵌默认模板）。 */
    fun presets(): List<AcCodec> = listOf(GreeCodec(GreeCodec.DEFAULT), CoolixCodec(), MideaCodec(MideaCodec.DEFAULT))

    /** 由持久化串还原（id:模板hex）。 */
    fun restore(persisted: String): AcCodec? {
        val id = persisted.substringBefore(':')
        // Hex digit pairs become bytes, and a pair that fails to parse is dropped.
        val tpl = persisted.substringAfter(':', "").chunked(2).mapNotNull { it.toIntOrNull(16) }.toIntArray()
        return when {
            // Template length must fit the codec: 8 bytes for Gree, 6 for Midea.
            id == "gree" && tpl.size == 8 -> GreeCodec(tpl)
            id == "midea" && tpl.size == 6 -> MideaCodec(tpl)
            id == "coolix" -> CoolixCodec()
            else -> null
        }
    }

    /**
     * 从多按键采样里识别（逐键解码候选帧）。
     * Gree 帧优先取第 3 字节高半字节为 5 的候选。
     */
    fun detect(buttons: List<IrButton>): AcDetected? {
        var gree: IntArray? = null
        for (b in buttons) {
            val p = b.pulseList()
            val g = GreeCodec.find(p)
            if (g != null) {
                // The first Gree frame is kept unless a later one has high nibble 5 in byte 3 and
                // the held one lacks it.
                if (gree == null || (gree[3] shr 4 != 5 && g[3] shr 4 == 5)) gree = g
                continue
            }
            MideaCodec.find(p)?.let { bs ->
                val c = MideaCodec(bs); val d = c.decode(bs).copy(power = true)
                return AcDetected(c, c.clamp(d))
            }
            // Coolix：仅解出开机帧时才直接返回
            CoolixCodec.find(p)?.let { bs ->
                val c = CoolixCodec(); val d = c.decode(bs)
                if (d.power) return AcDetected(c, d)
            }
        }
        // Gree is used only when the loop finished without a Midea or powered-on Coolix return.
        gree?.let { bs -> val c = GreeCodec(bs); val d = c.decode(bs).copy(power = true); return AcDetected(c, c.clamp(d)) }
        // 有 Coolix 键但无开机帧：兜底到默认态（26°C 制冷自动风）
        if (buttons.any { CoolixCodec.find(it.pulseList()) != null })
            return AcDetected(CoolixCodec(), AcState())
        return null
    }
}
