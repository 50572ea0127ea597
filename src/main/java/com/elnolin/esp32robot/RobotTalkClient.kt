/*
 * Runs a two-way voice call with a robot over one connected UDP socket. start checks the
 * microphone permission and endpoint. On a worker thread it then sends talk_start, waits for a
 * talk_ok reply, builds a 24 kHz mono 16-bit recorder and player, switches the phone to
 * communication mode with the speakerphone on, and hands off to recordLoop and receiveLoop on the
 * same pool. The loops share the running flag and the volatile socket and audio objects. cleanup
 * tears all of them down, restores the saved audio mode and reports through onState on the main
 * thread.
 */
package com.elnolin.esp32robot

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class RobotTalkClient {
    companion object {
        private const val TAG = "RobotTalkClient"
        private const val SAMPLE_RATE = 24000
        /**
         * 960 bytes of 16-bit mono is 480 samples, which is 20 ms at 24000 Hz; recordLoop sends
         * exactly this much audio per datagram.
         */
        private const val PCM_BYTES = 960
        /**
         * Two magic bytes plus a two-byte sequence number, as written in recordLoop and checked in
         * receiveLoop.
         */
        private const val AUDIO_HEADER_BYTES = 4
    }

    /**
     * Invoked on the main thread with whether a call is active and an optional status text.
     */
    var onState: ((Boolean, String?) -> Unit)? = null

    @Volatile
    private var address: Inet6Address? = null

    @Volatile
    private var port = 8209

    /**
     * Read by sendJson for each message: when set it goes in the "t" field, otherwise a "k" field
     * is sent instead.
     */
    @Volatile
    var token: String? = null

    @Volatile
    private var socket: DatagramSocket? = null

    @Volatile
    private var recorder: AudioRecord? = null

    @Volatile
    private var player: AudioTrack? = null

    @Volatile
    private var echoCanceler: AcousticEchoCanceler? = null

    @Volatile
    private var audioManager: AudioManager? = null

    /**
     * Captured in start before the audio mode is changed and written back by cleanup, only while
     * audioManager is non-null.
     */
    private var previousAudioMode = AudioManager.MODE_NORMAL
    private var previousSpeakerphone = false

    /**
     * running is true only between a successful handshake and cleanup; starting covers the setup
     * window so a second start returns early.
     */
    private val running = AtomicBoolean(false)
    private val starting = AtomicBoolean(false)
    /**
     * Sized for the start task plus the two streaming loops it launches.
     */
    private val workers = Executors.newFixedThreadPool(3)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Read by the next start; an ongoing call keeps its socket connected to the old endpoint.
     */
    fun updateEndpoint(value: Inet6Address, audioPort: Int) {
        address = value
        port = audioPort
    }

    fun start(context: Context) {
        // compareAndSet makes the check-and-claim atomic, so of two concurrent start calls only
        // one proceeds.
        if (running.get() || !starting.compareAndSet(false, true)) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Every early exit clears starting so a later start can try again.
            starting.set(false)
            notifyState(false, "需要麦克风权限")
            return
        }
        val target = address
        if (target == null) {
            starting.set(false)
            notifyState(false, "尚未获取机器人 IPv6")
            return
        }
        // Setup runs off the caller's thread because the handshake receive can block for up to
        // 3000 ms.
        workers.execute {
            try {
                val udp = DatagramSocket().apply {
                    connect(target, this@RobotTalkClient.port)
                    // A missing reply raises SocketTimeoutException, which the catch below reports
                    // through cleanup.
                    soTimeout = 3000
                }
                socket = udp
                sendJson("talk_start")
                val response = ByteArray(512)
                val packet = DatagramPacket(response, response.size)
                // The first datagram must be the reply: non-JSON data makes JSONObject throw, and
                // JSON of another type is rejected below.
                udp.receive(packet)
                val reply = JSONObject(String(packet.data, 0, packet.length, StandardCharsets.UTF_8))
                if (reply.optString("type") != "talk_ok") {
                    throw IllegalStateException("设备未接受通话：${reply.optString("type", "unknown")}")
                }
                // At least four frames (3840 bytes) even when the platform minimum is smaller.
                val recordBuffer = maxOf(
                    AudioRecord.getMinBufferSize(
                        SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                    ),
                    PCM_BYTES * 4,
                )
                // At least six frames (5760 bytes), more headroom than the recorder gets.
                val playBuffer = maxOf(
                    AudioTrack.getMinBufferSize(
                        SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                    ),
                    PCM_BYTES * 6,
                )
                val newRecorder = AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    recordBuffer,
                )
                val newPlayer = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build(),
                    )
                    .setBufferSizeInBytes(playBuffer)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
                // Both objects are released here before throwing because they are not yet in the
                // fields that cleanup releases.
                if (newRecorder.state != AudioRecord.STATE_INITIALIZED ||
                    newPlayer.state != AudioTrack.STATE_INITIALIZED
                ) {
                    newRecorder.release()
                    newPlayer.release()
                    throw IllegalStateException("手机不支持 24kHz 通话音频")
                }
                val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audioManager = manager
                // Saved before the change so cleanup can put the phone back as it was.
                previousAudioMode = manager.mode
                previousSpeakerphone = manager.isSpeakerphoneOn
                manager.mode = AudioManager.MODE_IN_COMMUNICATION
                manager.isSpeakerphoneOn = true
                // Stored only after every check passed, so later failures reach them through
                // cleanup.
                recorder = newRecorder
                player = newPlayer
                // Echo cancellation is optional: if it is unavailable or create returns null,
                // echoCanceler stays null and the call goes on without it.
                if (AcousticEchoCanceler.isAvailable()) {
                    echoCanceler = AcousticEchoCanceler.create(newRecorder.audioSessionId)?.apply {
                        enabled = true
                    }
                }
                // The shorter timeout lets receiveLoop wake every 500 ms to recheck running after
                // cleanup.
                udp.soTimeout = 500
                // running is set before starting is cleared, so there is no moment with both false
                // in which another start could slip in; the loops also need running true before
                // they launch.
                running.set(true)
                starting.set(false)
                newRecorder.startRecording()
                newPlayer.play()
                notifyState(true, "通话已连接")
                workers.execute { recordLoop() }
                workers.execute { receiveLoop() }
            } catch (error: Exception) {
                Log.w(TAG, "talk start failed", error)
                starting.set(false)
                cleanup("连接失败：${error.message ?: error.javaClass.simpleName}")
            }
        }
    }

    fun stop() {
        // Sent before cleanup closes the socket; runCatching absorbs a failed send so cleanup
        // still runs.
        runCatching { sendJson("talk_stop") }
        cleanup("通话已结束")
    }

    /**
     * shutdownNow interrupts the pool threads, and the pool rejects new tasks afterwards, so this
     * client cannot start again.
     */
    fun close() {
        stop()
        workers.shutdownNow()
    }

    private fun recordLoop() {
        val pcm = ByteArray(PCM_BYTES)
        // Kept within 0..65535 to fit the two header bytes; after 65535 it wraps to 0.
        var sequence = 0
        try {
            while (running.get()) {
                var offset = 0
                // One frame may take several partial reads; the loop stops early if running drops.
                while (offset < pcm.size && running.get()) {
                    // If cleanup has cleared the recorder, break leaves a partial frame that is
                    // never sent.
                    val read = recorder?.read(pcm, offset, pcm.size - offset, AudioRecord.READ_BLOCKING) ?: break
                    // Zero or a negative error code routes to the catch below.
                    if (read <= 0) throw IllegalStateException("麦克风读取失败：$read")
                    offset += read
                }
                if (offset == pcm.size) {
                    // Frame layout: 0xA5 'Z' magic, 16-bit big-endian sequence, then PCM samples.
                    val packet = ByteArray(AUDIO_HEADER_BYTES + pcm.size)
                    packet[0] = 0xA5.toByte()
                    packet[1] = 'Z'.code.toByte()
                    // Example: sequence 258 gives header bytes 0x01 and 0x02.
                    packet[2] = (sequence ushr 8).toByte()
                    packet[3] = sequence.toByte()
                    System.arraycopy(pcm, 0, packet, AUDIO_HEADER_BYTES, pcm.size)
                    socket?.send(DatagramPacket(packet, packet.size))
                    sequence = (sequence + 1) and 0xFFFF
                }
            }
        } catch (error: Exception) {
            // After cleanup, failures from the closed socket or released recorder are expected, so
            // they are reported only while still running.
            if (running.get()) {
                Log.w(TAG, "microphone stream failed", error)
                cleanup("麦克风发送中断")
            }
        }
    }

    private fun receiveLoop() {
        // Room for a header plus a 960-byte frame, or a JSON control message.
        val buffer = ByteArray(2048)
        try {
            while (running.get()) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket?.receive(packet)
                } catch (_: SocketTimeoutException) {
                    // A timeout only rechecks running.
                    continue
                }
                if (packet.length >= AUDIO_HEADER_BYTES &&
                    buffer[0] == 0xA5.toByte() &&
                    buffer[1] == 'Z'.code.toByte()
                ) {
                    // Plays the payload after the header in arrival order without checking the
                    // sequence bytes; WRITE_BLOCKING waits for buffer space.
                    player?.write(
                        buffer,
                        AUDIO_HEADER_BYTES,
                        packet.length - AUDIO_HEADER_BYTES,
                        AudioTrack.WRITE_BLOCKING,
                    )
                } else if (packet.length > 0 && buffer[0].toInt().toChar() == '{') {
                    // Only talk_stopped is acted on, with its reason appended to the status; other
                    // JSON types are ignored.
                    val message = JSONObject(String(buffer, 0, packet.length, StandardCharsets.UTF_8))
                    if (message.optString("type") == "talk_stopped") {
                        cleanup("设备结束通话：${message.optString("reason")}")
                    }
                }
            }
        } catch (error: Exception) {
            if (running.get()) {
                Log.w(TAG, "speaker stream failed", error)
                cleanup("扬声器接收中断")
            }
        }
    }

    /**
     * Synchronized on the client, so a send never runs while cleanup is tearing down the socket.
     */
    @Synchronized
    private fun sendJson(type: String) {
        // The token is read once so the t/k choice and the value sent come from the same read.
        val auth = token
        val body = JSONObject()
            .put("type", type)
            .apply { if (auth != null) put("t", auth) else put("k", "YOUR_PAIRING_KEY") }
            .toString()
            .toByteArray(StandardCharsets.UTF_8)
        socket?.send(DatagramPacket(body, body.size))
    }

    /**
     * cleanup can be reached from stop, either loop or a failed start, possibly at the same
     * moment; the lock serializes these calls.
     */
    @Synchronized
    private fun cleanup(message: String?) {
        // getAndSet makes only the caller that actually ended a running session see true.
        val wasActive = running.getAndSet(false)
        starting.set(false)
        // Each stop and release is wrapped separately so one failure does not skip the rest.
        runCatching { recorder?.stop() }
        runCatching { player?.stop() }
        runCatching { echoCanceler?.release() }
        runCatching { recorder?.release() }
        runCatching { player?.release() }
        runCatching { socket?.close() }
        recorder = null
        player = null
        echoCanceler = null
        socket = null
        // Restored only if start got far enough to change the mode, since audioManager is set just
        // before that.
        audioManager?.let { manager ->
            manager.mode = previousAudioMode
            manager.isSpeakerphoneOn = previousSpeakerphone
        }
        audioManager = null
        // Stop always passes a message, so it notifies even when no call was active.
        if (wasActive || message != null) notifyState(false, message)
    }

    private fun notifyState(active: Boolean, message: String?) {
        // Posted to the main looper; onState is read when the task runs, not when it is posted.
        mainHandler.post { onState?.invoke(active, message) }
    }
}
