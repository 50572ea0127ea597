/*
 * Buffers H.264 frames in a bounded FIFO and throws everything away on overflow, staleness or an
 * oversized message. After a flush, frames are refused until a key frame arrives with known SPS
 * and PPS. offer parses and enqueues frames, and poll hands them out oldest first. isCurrent
 * checks that a polled frame still belongs to the live generation. Every public method
 * synchronizes on the instance.
 */
package com.elnolin.esp32robot

import java.util.ArrayDeque

class LiveVideoFrameQueue(
    private val maxPendingFrames: Int = 4,
    private val maxFrameAgeMs: Long = 250,
    private val maxFrameBytes: Int = 512 * 1024,
) {
    data class Frame(
        val data: ByteArray,
        val receivedAtMs: Long,
        val generation: Long,
        /** SPS and PPS, set on the first frame accepted after a resync. */
        val codecConfig: ByteArray? = null,
    )

    data class Stats(val pending: Int, val dropped: Long, val recoveries: Long, val waitingForIdr: Boolean)

    init {
        /**
         * With a maxPendingFrames of 0, every offer would flush before it enqueued anything.
         */
        require(maxPendingFrames > 0 && maxFrameAgeMs > 0 && maxFrameBytes > 0)
    }

    private val pending = ArrayDeque<Frame>()
    /**
     * Stamped on each frame when it is queued, so frames from before a flush can be told apart.
     */
    private var generation = 0L
    private var waitingForIdr = true
    private var dropped = 0L
    private var recoveries = 0L
    /**
     * The latest parameter sets, each with a 4-byte start code; a flush keeps them.
     */
    private var sps: ByteArray? = null
    private var pps: ByteArray? = null

    /** Accepts a message of one flag byte (0 for a key frame) followed by Annex B H.264 data. */
    @Synchronized
    fun offer(message: ByteArray, nowMs: Long): Boolean {
        // An empty message or a lone flag byte is ignored and not counted as dropped.
        if (message.size <= 1) return false
        if (message.size - 1 > maxFrameBytes) {
            invalidate()
            dropped += 1
            return false
        }
        val annexB = message.copyOfRange(1, message.size)
        val units = annexBUnits(annexB)
        // Type 7 is SPS and type 8 is PPS; they are recorded even when the frame itself is then
        // refused.
        units.lastOrNull { it.first == 7 }?.let { sps = it.second }
        units.lastOrNull { it.first == 8 }?.let { pps = it.second }
        val isKey = message[0].toInt() == 0 && units.any { it.first == 5 }

        // Flushing here, before this frame is judged, means it is queued only if it is itself a
        // usable key frame.
        if (pending.size >= maxPendingFrames) invalidate()
        pending.peekFirst()?.let { if (nowMs - it.receivedAtMs > maxFrameAgeMs) invalidate() }

        var codecConfig: ByteArray? = null
        if (waitingForIdr) {
            val currentSps = sps
            val currentPps = pps
            if (!isKey || currentSps == null || currentPps == null) {
                dropped += 1
                return false
            }
            // For example, an 11-byte SPS unit plus an 8-byte PPS unit gives a 19-byte config
            // attached to this frame.
            codecConfig = currentSps + currentPps
            if (codecConfig.size > maxFrameBytes) {
                dropped += 1
                return false
            }
            waitingForIdr = false
        }
        pending.addLast(Frame(annexB, nowMs, generation, codecConfig))
        return true
    }

    @Synchronized
    fun poll(nowMs: Long): Frame? {
        // A stale head empties the whole queue, so this returns null.
        pending.peekFirst()?.let { if (nowMs - it.receivedAtMs > maxFrameAgeMs) invalidate() }
        return pending.pollFirst()
    }

    @Synchronized
    fun isCurrent(frame: Frame, nowMs: Long): Boolean {
        if (frame.generation != generation) return false
        // A frame that aged while the consumer held it is counted as dropped and forces a resync.
        if (nowMs - frame.receivedAtMs > maxFrameAgeMs) {
            dropped += 1
            invalidate()
            return false
        }
        return true
    }

    @Synchronized fun generation(): Long = generation

    @Synchronized
    fun stats(): Stats = Stats(pending.size, dropped, recoveries, waitingForIdr)

    private fun invalidate() {
        // Every invalidation counts as a recovery, whether or not a key frame follows.
        dropped += pending.size
        pending.clear()
        waitingForIdr = true
        generation += 1
        recoveries += 1
    }

    /** Splits Annex B data at start codes; only SPS and PPS units keep their bytes. */
    private fun annexBUnits(data: ByteArray): List<Pair<Int, ByteArray>> {
        val starts = mutableListOf<Pair<Int, Int>>()
        var index = 0
        // Each match is skipped whole. For 00 00 00 01 67, index 0 gives prefix 4 and scanning
        // resumes at 4.
        while (index + 2 < data.size) {
            if (data[index].toInt() == 0 && data[index + 1].toInt() == 0) {
                val prefix = when {
                    data[index + 2].toInt() == 1 -> 3
                    index + 3 < data.size && data[index + 2].toInt() == 0 && data[index + 3].toInt() == 1 -> 4
                    else -> 0
                }
                if (prefix > 0) {
                    starts += index to prefix
                    index += prefix
                    continue
                }
            }
            index += 1
        }
        return starts.mapIndexedNotNull { position, (startCode, prefix) ->
            val payloadStart = startCode + prefix
            val payloadEnd = starts.getOrNull(position + 1)?.first ?: data.size
            if (payloadStart >= payloadEnd) return@mapIndexedNotNull null
            // The NAL type is the low five bits, so 0x67 gives 7.
            val type = data[payloadStart].toInt() and 0x1F
            type to when (type) {
                // The start code lets SPS and PPS be concatenated directly into codecConfig.
                7, 8 -> byteArrayOf(0, 0, 0, 1) + data.copyOfRange(payloadStart, payloadEnd)
                else -> ByteArray(0)
            }
        }
    }
}
