/*
 * Tracks how far each control has been dragged, rebuilt as a new immutable copy on every shift.
 */
package com.elnolin.esp32robot

/**
 * 所有可挪动控件的位置偏移集合。
 * 未在 [offsets] 中出现的控件偏移视为 (0,0)。
 */
data class ControlPositions(
    val offsets: Map<ControlItem, ControlOffset> = emptyMap(),
) {
    fun offsetFor(item: ControlItem): ControlOffset =
        offsets[item] ?: ControlOffset()

    /** 在给定控件当前偏移基础上累加 delta。 */
    fun shifted(item: ControlItem, dx: Float, dy: Float): ControlPositions {
        val old = offsetFor(item)
        // Adding the pair replaces the earlier entry, so deltas accumulate: (0,0) shifted by
        // (5,-2) and then by (1,1) gives (6,-1).
        return copy(offsets = offsets + (item to ControlOffset(old.x + dx, old.y + dy)))
    }

    companion object {
        val Default = ControlPositions()
    }
}
