/*
 * Counts frames for each pipeline stage and tracks the gaps between them over a reporting window.
 * Callers pass timestamps to record and periodically call snapshot, which returns per-stage
 * figures and resets the counters. Each stage's last timestamp is kept across the reset, so gaps
 * still span window boundaries. Both methods lock the instance.
 */
package com.elnolin.esp32robot

class LiveVideoMetrics(startedAtMs: Long, private val longGapMs: Long = 250L) {

    enum class Stage {
        INPUT,
        DECODED,
        TEXTURE
    }

    data class Timing(
        val frames: Int,
        val fps: Double,
        val maxGapMs: Long,
        val longGaps: Int
    )

    data class Snapshot(
        val elapsedMs: Long,
        val timings: Map<Stage, Timing>
    )

    /**
     * One counter exists for every Stage from the start, so getValue never misses.
     */
    private val counters = Stage.entries.associateWith { Counter() }
    private var windowStartedAtMs = startedAtMs

    @Synchronized
    fun record(stage: Stage, nowMs: Long) {
        // A stage's first frame only sets lastAtMs. A gap exactly equal to longGapMs counts as
        // long.
        val counter = counters.getValue(stage)
        counter.lastAtMs?.let { previous ->
            val gap = (nowMs - previous).coerceAtLeast(0L)
            counter.maxGapMs = maxOf(counter.maxGapMs, gap)
            if (gap >= longGapMs) counter.longGaps += 1
        }
        counter.frames += 1
        counter.lastAtMs = nowMs
    }

    @Synchronized
    fun snapshot(nowMs: Long): Snapshot {
        // Clamped to at least 1 ms to avoid dividing by zero; e.g. 30 frames over 1500 ms gives
        // 20.0 fps.
        val elapsed = (nowMs - windowStartedAtMs).coerceAtLeast(1L)
        val result = linkedMapOf<Stage, Timing>()
        counters.forEach { (stage, counter) ->
            // Time since the last frame counts as a gap too, so a stalled stage shows up.
            val liveGap = counter.lastAtMs?.let { (nowMs - it).coerceAtLeast(0L) } ?: 0L
            result[stage] = Timing(
                frames = counter.frames,
                fps = counter.frames * 1000.0 / elapsed,
                maxGapMs = maxOf(counter.maxGapMs, liveGap),
                longGaps = counter.longGaps
            )
            counter.frames = 0
            counter.maxGapMs = 0L
            counter.longGaps = 0
        }
        windowStartedAtMs = nowMs
        return Snapshot(elapsed, result)
    }

    private class Counter {
        var frames = 0
        var lastAtMs: Long? = null
        var maxGapMs = 0L
        var longGaps = 0
    }
}
