/*
 * Shows a live H.264 stream on a TextureView, received as binary WebSocket messages over a TLS
 * socket. setStreamUrl and the surface callbacks call restart, which cancels the previous session
 * through stop and starts a worker thread. That thread waits for the old worker and then runs
 * connectionLoop, which calls playOnce again every 500 ms. playOnce connects, does the TLS and
 * WebSocket handshakes, and hands the stream to decodeFrames, where the worker reads messages into
 * a frame queue while a separate decoder thread feeds MediaCodec, which renders into the view's
 * surface. All loops poll isCurrent, so a session increment under lifecycleLock, plus closing the
 * socket, winds down every thread of an older session.
 */
package com.elnolin.esp32robot

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.view.Surface
import android.view.TextureView
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.math.max

/**
 * Registers itself as its own surface texture listener in init, so the texture's availability and
 * destruction start and stop the stream.
 */
class H264StreamView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextureView(context, attrs), TextureView.SurfaceTextureListener {
    companion object {
        private const val TAG = "H264StreamView"

        /**
         * Joins in 250 ms slices until the thread dies, so an interrupt cannot cut the wait short,
         * then restores the caller's interrupt flag. Returns at once on the thread itself, because
         * joining the current thread would never finish.
         */
        private fun Thread.awaitTermination() {
            if (this === Thread.currentThread()) return
            var interrupted = false
            while (isAlive) {
                try {
                    join(250)
                } catch (_: InterruptedException) {
                    interrupted = true
                }
            }
            if (interrupted) Thread.currentThread().interrupt()
        }
    }

    /**
     * Volatile because restart reads it on whichever thread calls setStreamUrl or a surface
     * callback.
     */
    @Volatile private var streamUrl: String = ""
    /**
     * Called on the UI thread, through post, with the decoder's output width and height. It fires
     * only while the session that decoded them is still current.
     */
    var onVideoSizeChanged: ((Int, Int) -> Unit)? = null

    /**
     * Guards session increments and the hand-off of worker, activeSocket and activeMetrics, so
     * stop cannot miss a socket that playOnce is registering.
     */
    private val lifecycleLock = Any()
    /**
     * Each stop or restart increments it, and any thread holding an older value treats itself as
     * cancelled. Example: restart at session 3 calls stop (4) and then takes 5, so the session-3
     * worker sees 5 != 3 and exits.
     */
    @Volatile private var session = 0L
    @Volatile private var decoderSurface: Surface? = null
    @Volatile private var activeTexture: SurfaceTexture? = null
    private var worker: Thread? = null
    /**
     * The open socket that stop closes from another thread, so a worker blocked in a read or a
     * connect throws instead of hanging.
     */
    private var activeSocket: SSLSocket? = null
    /**
     * Lets onSurfaceTextureUpdated, on the UI thread, reach the metrics of the running
     * decodeFrames call. stop clears it.
     */
    @Volatile private var activeMetrics: MetricsLease? = null

    init {
        surfaceTextureListener = this
        keepScreenOn = true
    }

    fun setStreamUrl(url: String) {
        // An unchanged URL returns early, so the live connection is not torn down and reopened.
        if (url == streamUrl) return
        streamUrl = url
        restart()
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        activeTexture = texture
        // Both values are stored before restart because restart returns without starting anything
        // while either one is null.
        decoderSurface = Surface(texture)
        restart()
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
        activeMetrics?.let { lease ->
            if (lease.texture === texture && isCurrent(lease.session)) {
                lease.metrics.record(LiveVideoMetrics.Stage.TEXTURE, SystemClock.elapsedRealtime())
            }
        }
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        // stop cancels the session but does not wait. The helper thread below waits for the
        // worker, so the decoder has released the codec before the surface and texture are
        // released.
        val oldWorker = stop()
        val oldSurface = decoderSurface
        decoderSurface = null
        activeTexture = null
        // Wait for the old worker and release the surfaces off the UI thread.
        Thread({
            oldWorker?.awaitTermination()
            oldSurface?.release()
            texture.release()
        }, "robot-video-surface-release").start()
        // Returning false leaves releasing the texture to this code, which does it on the helper
        // thread after the wait.
        return false
    }

    override fun onDetachedFromWindow() {
        // Only cancels the session. The worker finishes on its own, and the surfaces stay
        // allocated until onSurfaceTextureDestroyed.
        stop()
        super.onDetachedFromWindow()
    }

    /**
     * Always stops the old session. It then starts a new one only when a valid surface, a texture
     * and a non-blank URL all exist, so streaming begins after both setStreamUrl and
     * onSurfaceTextureAvailable, in either order.
     */
    private fun restart() {
        val oldWorker = stop()
        val surface = decoderSurface ?: return
        val outputSurface = activeTexture ?: return
        val url = streamUrl
        if (!surface.isValid || url.isBlank()) return
        synchronized(lifecycleLock) {
            // stop has already incremented session; taking the next value gives the new worker an
            // id that no earlier thread holds.
            val newSession = ++session
            val thread = Thread({
                // Waiting first keeps two decoders from ever sharing the surface. If another stop
                // happened during the wait, the check below skips connecting.
                oldWorker?.awaitTermination()
                if (isCurrent(newSession)) {
                    connectionLoop(url, newSession, surface, outputSurface)
                }
            }, "robot-h264-$newSession")
            thread.start()
            worker = thread
        }
    }

    /**
     * Returns the cancelled worker without joining it. The socket is closed outside the lock so
     * blocking reads fail at once, and interrupt wakes the retry sleep.
     */
    private fun stop(): Thread? {
        val oldWorker: Thread?
        val oldSocket: SSLSocket?
        synchronized(lifecycleLock) {
            session++
            oldWorker = worker
            oldSocket = activeSocket
            activeSocket = null
            activeMetrics = null
        }
        if (oldSocket != null) {
            try {
                oldSocket.close()
            } catch (_: Exception) {
            }
        }
        oldWorker?.interrupt()
        return oldWorker
    }

    private fun isCurrent(expectedSession: Long): Boolean = session == expectedSession

    private fun connectionLoop(
        url: String,
        expectedSession: Long,
        surface: Surface,
        presentationSurface: SurfaceTexture,
    ) {
        // Exits once the session changes. An exception or a normal end of stream both lead to
        // another attempt.
        while (isCurrent(expectedSession)) {
            try {
                playOnce(url, expectedSession, surface, presentationSurface)
            } catch (exception: Exception) {
                // A stop closes the socket, which also throws here. Logging only while current
                // keeps those intentional closes out of the log.
                if (isCurrent(expectedSession)) {
                    Log.w(TAG, "stream disconnected (${exception.javaClass.simpleName}); retrying")
                }
            }
            if (isCurrent(expectedSession)) {
                try {
                    // Pauses 500 ms between attempts, including after a clean close frame. An
                    // interrupt from stop ends the loop.
                    Thread.sleep(500)
                } catch (_: InterruptedException) {
                    return
                }
            }
        }
    }

    private fun playOnce(
        url: String,
        expectedSession: Long,
        surface: Surface,
        presentationSurface: SurfaceTexture,
    ) {
        val routeUri = Uri.parse(url)
        val host = routeUri.host?.let(::normalizeIpv6Literal) ?: throw IllegalArgumentException("Missing stream host")
        // Uri.getPort returns -1 when the URL has no port, so 443 is used in that case.
        val port = routeUri.port.takeIf { it > 0 } ?: 443
        val socket = createTlsSocket()
        // The socket is published only if the session is still current, so a stop that ran before
        // this point has its effect and the socket is closed here instead.
        synchronized(lifecycleLock) {
            if (!isCurrent(expectedSession)) {
                socket.close()
                return
            }
            activeSocket = socket
        }
        try {
            socket.use {
                // Connect waits at most 8 s. Reads are bounded by the socket's 15 s soTimeout.
                it.connect(InetSocketAddress(host, port), 8_000)
                it.startHandshake()
                // A plain SSLSocket handshake does not compare the certificate with the host name,
                // so the default HTTPS verifier is applied explicitly.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, it.session)) {
                    throw SSLPeerUnverifiedException("Stream certificate does not match host")
                }
                val input = BufferedInputStream(it.getInputStream())
                val output = BufferedOutputStream(it.getOutputStream())
                websocketHandshake(input, output, host, port, routeUri.encodedQuery)
                decodeFrames(input, it, expectedSession, surface, presentationSurface)
            }
        } finally {
            // Clears the field only if it still holds this socket; a stop may already have taken
            // and closed it.
            synchronized(lifecycleLock) {
                if (activeSocket === socket) activeSocket = null
            }
        }
    }

    /**
     * Wraps the platform's default X509 trust manager in one that forwards every call unchanged.
     * The unconnected socket has a 15 s read timeout, so a stalled stream throws and
     * connectionLoop reconnects.
     */
    private fun createTlsSocket(): SSLSocket {
        // Server certificates are checked against the platform trust store.
        val forwardingTrust = object : X509TrustManager {
            private val platformTrust = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }
                .trustManagers
                .filterIsInstance<X509TrustManager>()
                .first()

            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
                platformTrust.checkClientTrusted(chain, authType)

            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) =
                platformTrust.checkServerTrusted(chain, authType)

            override fun getAcceptedIssuers(): Array<X509Certificate> = platformTrust.acceptedIssuers
        }
        val context = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(forwardingTrust), SecureRandom())
        }
        return (context.socketFactory.createSocket() as SSLSocket).apply {
            soTimeout = 15_000
            tcpNoDelay = true
            receiveBufferSize = 64 * 1024
        }
    }

    /**
     * Sends an HTTP/1.1 upgrade request for /h264 with the URL's encoded query appended. It then
     * reads the response header up to the blank line and accepts only status 101.
     */
    private fun websocketHandshake(
        input: BufferedInputStream,
        output: BufferedOutputStream,
        host: String,
        port: Int,
        query: String?,
    ) {
        val nonce = ByteArray(16)
        SecureRandom().nextBytes(nonce)
        val key = Base64.getEncoder().encodeToString(nonce)
        // IPv6 literals need brackets in the Host header. Example: host "::1" and port 443 give
        // "[::1]:443".
        val authority = if (host.contains(':')) "[$host]:$port" else "$host:$port"
        val path = if (query.isNullOrBlank()) "/h264" else "/h264?$query"
        val request = buildString {
            append("GET ").append(path).append(" HTTP/1.1\r\n")
            append("Host: ").append(authority).append("\r\n")
            append("Upgrade: websocket\r\n")
            append("Connection: Upgrade\r\n")
            append("Sec-WebSocket-Key: ").append(key).append("\r\n")
            append("Sec-WebSocket-Version: 13\r\n\r\n")
        }
        output.write(request.toByteArray(Charsets.US_ASCII))
        output.flush()

        val header = StringBuilder()
        var terminator = ""
        // Reads one byte at a time through the same buffered stream, so any frame bytes that
        // arrive with the header stay buffered for readWebSocketMessage.
        while (!terminator.endsWith("\r\n\r\n")) {
            val next = input.read()
            if (next < 0) throw IllegalStateException("WebSocket handshake ended early")
            header.append(next.toChar())
            // Keeps only the last four characters, enough to detect the CRLF CRLF that ends the
            // header.
            terminator = (terminator + next.toChar()).takeLast(4)
            // Caps the response at 8192 characters, so a server that never sends the blank line
            // cannot grow the header without limit.
            if (header.length > 8_192) throw IllegalStateException("WebSocket response too large")
        }
        if (!header.startsWith("HTTP/1.1 101")) {
            throw IllegalStateException("WebSocket handshake failed")
        }
    }

    /**
     * Splits the work between two threads: this worker thread reads and enqueues messages, and a
     * decoder thread drains the queue. Each side can stop the other through running, failure and
     * closing the socket.
     */
    private fun decodeFrames(
        input: BufferedInputStream,
        socket: SSLSocket,
        sessionId: Long,
        surface: Surface,
        presentationSurface: SurfaceTexture,
    ) {
        val frames = LiveVideoFrameQueue()
        val origin = SystemClock.elapsedRealtime()
        val metrics = LiveVideoMetrics(origin)
        val metricsLease = MetricsLease(sessionId, presentationSurface, metrics)
        val running = AtomicBoolean(true)
        val failure = AtomicReference<Exception?>(null)
        synchronized(lifecycleLock) {
            // A stop after playOnce registered the socket ends here, before any decoder thread
            // exists.
            if (!isCurrent(sessionId)) return
            activeMetrics = metricsLease
        }
        val decoder = Thread({
            try {
                decodeLoop(frames, metrics, running, sessionId, surface)
            } catch (exception: Exception) {
                // Records the error and closes the socket, so the reader blocked in
                // readWebSocketMessage throws and the finally block runs.
                failure.set(exception)
                try {
                    socket.close()
                } catch (_: Exception) {
                }
            }
        }, "robot-video-decoder-$sessionId")
        decoder.start()
        try {
            // Ends on a stop, on a decoder failure, or when readWebSocketMessage returns null for
            // end of stream or a close frame.
            while (isCurrent(sessionId) && failure.get() == null) {
                val message = readWebSocketMessage(input) ?: break
                // Non-binary frames arrive as empty arrays, so this skips them, along with
                // one-byte payloads.
                if (message.size > 1) {
                    val timestamp = SystemClock.elapsedRealtime()
                    metrics.record(LiveVideoMetrics.Stage.INPUT, timestamp)
                    frames.offer(message, timestamp)
                }
            }
        } finally {
            // Stops the decoder and joins it before returning, so the codec is released before
            // connectionLoop creates another one on the same surface.
            running.set(false)
            decoder.interrupt()
            decoder.awaitTermination()
            synchronized(lifecycleLock) {
                if (activeMetrics === metricsLease) activeMetrics = null
            }
            logMetrics(metrics, frames, sessionId)
        }
        // Rethrows the decoder's error so connectionLoop logs it and retries.
        failure.get()?.let { throw it }
    }

    /**
     * Runs one MediaCodec against the surface until the session ends or running turns false. Each
     * pass takes a frame from the queue, flushes when the queue's generation changes, drains
     * output to the surface, and submits at most one input buffer.
     */
    private fun decodeLoop(
        queue: LiveVideoFrameQueue,
        metrics: LiveVideoMetrics,
        running: AtomicBoolean,
        sessionId: Long,
        surface: Surface,
    ) {
        val codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        try {
            // 960x720 is only the configured size. The real size comes from
            // INFO_OUTPUT_FORMAT_CHANGED below.
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 960, 720).apply {
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 512 * 1024)
                setInteger(MediaFormat.KEY_PRIORITY, 0)
                setFloat(MediaFormat.KEY_OPERATING_RATE, 16f)
                // The low-latency key and feature exist only on Android 11 and later, and are set
                // only when this codec reports support.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val supported = codec.codecInfo
                        .getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                        .isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency)
                    if (supported) {
                        setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                        setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency, true)
                    }
                    Log.i(TAG, "platform low-latency AVC support=$supported")
                }
            }
            // Checked again before configure because creating the codec takes time, and stop or
            // surface destruction may have happened meanwhile.
            if (!isCurrent(sessionId)) return
            if (!surface.isValid) return
            codec.configure(format, surface, null, 0)
            codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var presentationUs = 0L
            // Generation last seen from the queue. A change means the decoder's state no longer
            // matches the frames that follow.
            var generation = queue.generation()
            var decoderSubmittedInput = false
            var queuedFrame: LiveVideoFrameQueue.Frame? = null
            var queuedConfig = false
            var lastMetricsMs = SystemClock.elapsedRealtime()
            while (isCurrent(sessionId) && running.get()) {
                // Never bind a decoder input buffer to an already-expired frame.
                var nowMs = SystemClock.elapsedRealtime()
                if (queuedFrame == null) {
                    queuedFrame = queue.poll(nowMs)
                    queuedConfig = false
                }
                // A held frame that the queue no longer reports current is dropped before it takes
                // an input buffer.
                queuedFrame?.let { if (!queue.isCurrent(it, nowMs)) queuedFrame = null }
                val newestGeneration = queue.generation()
                // When the generation changes, codec config is queued again, and the decoder is
                // flushed only if it has received input, since there is nothing to discard
                // otherwise.
                if (newestGeneration != generation) {
                    // Only discard decoder input we actually submitted.
                    if (decoderSubmittedInput) codec.flush()
                    decoderSubmittedInput = false
                    generation = newestGeneration
                    queuedConfig = false
                }
                // The 5,000 µs timeout (5 ms) also paces this loop when no output is ready.
                var outputIndex = codec.dequeueOutputBuffer(info, 5_000)
                while (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER &&
                    isCurrent(sessionId) &&
                    running.get()
                ) {
                    when {
                        outputIndex >= 0 -> {
                            metrics.record(
                                LiveVideoMetrics.Stage.DECODED,
                                SystemClock.elapsedRealtime(),
                            )
                            // true renders the buffer to the surface; the DECODED stage is
                            // recorded just before.
                            codec.releaseOutputBuffer(outputIndex, true)
                        }
                        outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val outputFormat = codec.outputFormat
                            val width = outputFormat.getInteger(MediaFormat.KEY_WIDTH)
                            val height = outputFormat.getInteger(MediaFormat.KEY_HEIGHT)
                            // Posted to the UI thread because the callback may resize the view.
                            // Zero or negative sizes are ignored.
                            if (width > 0 && height > 0) post {
                                // Do not resize a surface after its lifecycle advanced.
                                if (isCurrent(sessionId)) onVideoSizeChanged?.invoke(width, height)
                            }
                        }
                    }
                    // Drains any further ready output without waiting before submitting input.
                    outputIndex = codec.dequeueOutputBuffer(info, 0)
                }
                queuedFrame?.let { frame ->
                    nowMs = SystemClock.elapsedRealtime()
                    if (queue.isCurrent(frame, nowMs) && isCurrent(sessionId) && running.get()) {
                        val inputIndex = codec.dequeueInputBuffer(0)
                        if (inputIndex >= 0) {
                            // A frame with codecConfig takes two passes. The first queues the
                            // config with BUFFER_FLAG_CODEC_CONFIG and keeps the frame. The next
                            // queues frame.data and releases it.
                            val payload = if (queuedConfig) frame.data else frame.codecConfig ?: frame.data
                            val configRequested = !queuedConfig && frame.codecConfig != null
                            requireNotNull(codec.getInputBuffer(inputIndex)).run {
                                // An oversized frame throws, which fails the decoder thread,
                                // closes the socket and leads to a reconnect.
                                if (payload.size > capacity()) {
                                    throw IllegalArgumentException("Encoded frame exceeds decoder input capacity")
                                }
                                clear()
                                put(payload)
                            }
                            if (configRequested) {
                                codec.queueInputBuffer(
                                    inputIndex, 0, payload.size, 0,
                                    MediaCodec.BUFFER_FLAG_CODEC_CONFIG,
                                )
                                queuedConfig = true
                            } else {
                                // Keep presentation timestamps strictly increasing.
                                presentationUs = max(presentationUs + 1, frame.receivedAtMs * 1_000)
                                codec.queueInputBuffer(
                                    inputIndex, 0, payload.size, presentationUs, 0,
                                )
                                queuedFrame = null
                            }
                            decoderSubmittedInput = true
                        }
                    }
                }
                nowMs = SystemClock.elapsedRealtime()
                // Logs metrics every 5 s while decoding; decodeFrames logs once more after the
                // decoder ends.
                if (nowMs - lastMetricsMs >= 5_000) {
                    logMetrics(metrics, queue, sessionId)
                    lastMetricsMs = nowMs
                }
            }
        } finally {
            try {
                // stop can throw when the codec never started, such as after an early return, so
                // it is caught; release always runs.
                codec.stop()
            } catch (_: Exception) {
            }
            codec.release()
        }
    }

    /**
     * Logs frames/fps/max gap/long gaps per stage, fps with one decimal, for example
     * "input=50/10.0fps/120ms/0", followed by the queue's counters.
     */
    private fun logMetrics(
        metrics: LiveVideoMetrics,
        queue: LiveVideoFrameQueue,
        sessionId: Long,
    ) {
        val snapshot = metrics.snapshot(SystemClock.elapsedRealtime())
        val stages = LiveVideoMetrics.Stage.values().joinToString(" ") {
            val timing = snapshot.timings[it]
            "${it.name.lowercase(Locale.ROOT)}=${timing?.frames ?: 0}/" +
                String.format(Locale.ROOT, "%.1f", timing?.fps ?: 0.0) + "fps/${timing?.maxGapMs ?: 0}ms/${timing?.longGaps ?: 0}"
        }
        val queueStats = queue.stats()
        Log.i(
            TAG,
            "video s=$sessionId ${snapshot.elapsedMs}ms $stages queue=${queueStats.pending} " +
                "queueDrops=${queueStats.dropped} recoveries=${queueStats.recoveries} " +
                "waitIdr=${queueStats.waitingForIdr}",
        )
    }

    /**
     * Reads exactly one WebSocket frame. It returns the payload for a binary frame, null at end of
     * stream or on a close frame, and an empty array for any other opcode.
     */
    private fun readWebSocketMessage(input: BufferedInputStream): ByteArray? {
        fun readLength(bytes: Int): Long {
            var value = 0L
            // Builds the extended length big-endian. Example: bytes 0x01 0x00 give 256.
            repeat(bytes) { value = (value shl 8) or input.read().toLong() }
            return value
        }
        // A single read may return fewer bytes than asked for, so this loops until the array is
        // full and treats end of stream as an error.
        fun readFully(target: ByteArray) {
            var offset = 0
            while (offset < target.size) {
                val read = input.read(target, offset, target.size - offset)
                if (read < 0) throw IllegalStateException("Unexpected end of stream")
                offset += read
            }
        }

        val first = input.read()
        if (first < 0) return null
        val second = input.read()
        if (second < 0) return null
        // The low four bits of the first byte are the opcode; the FIN and reserved bits are not
        // examined.
        val opcode = first and 0x0f
        var length = (second and 0x7f).toLong()
        // A 7-bit value of 126 means a 16-bit length follows, and 127 means a 64-bit length
        // follows.
        if (length == 126L) length = readLength(2)
        if (length == 127L) length = readLength(8)
        // Bound the frame size to limit memory use.
        if (length !in 0..4_000_000) {
            // Also catches a 64-bit length that reads as negative once its top bit is set.
            throw IllegalStateException("Invalid WebSocket frame length $length")
        }
        // The high bit of the second byte marks a masked frame, whose 4-byte key comes before the
        // payload.
        val mask = if (second and 0x80 != 0) ByteArray(4).also(::readFully) else null
        val payload = ByteArray(length.toInt()).also(::readFully)
        if (mask != null) {
            for (i in payload.indices) {
                // i and 3 cycles through the four key bytes, so byte 5 is XORed with key byte 1.
                payload[i] = (payload[i].toInt() xor mask[i and 3].toInt()).toByte()
            }
        }
        return when (opcode) {
            0x8 -> null
            0x2 -> payload
            else -> ByteArray(0)
        }
    }

    /**
     * Ties a metrics object to the session and texture it was created for, so
     * onSurfaceTextureUpdated records only frames of that pairing.
     */
    private data class MetricsLease(
        val session: Long,
        val texture: SurfaceTexture,
        val metrics: LiveVideoMetrics,
    )
}
