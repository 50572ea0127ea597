package com.elnolin.esp32robot

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.Executors
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory

/**
 * 手机小智：按住时录手机麦克风（24 kHz 单声道 16 位 PCM，同 [RobotTalkClient]），松开后经小车
 * 视频端口的 HTTPS 发给小车（证书按 SHA-256 固定，同 [IrDirectClient]，用小车 token 授权），
 * 收到的回复音频在手机上播放。[address] 形如 "[::1]:47182"，无端口时用 47182。
 */
class PhoneXiaozhiClient {
    companion object {
        private const val TAG = "PhoneXiaozhiClient"
        private const val SAMPLE_RATE = 24000
        /** 一次最多录 20 秒：读取不按实时节拍返回时（如 Robolectric 的 AudioRecord），录音也不会无限增长。 */
        private const val MAX_CAPTURE_BYTES = SAMPLE_RATE * 2 * 20

        fun hasPermission(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
    }

    @Volatile var connected = false
        private set

    private var onState: ((String) -> Unit)? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private var baseUrl = ""
    private var token = ""
    private var factory: SSLSocketFactory? = null
    @Volatile private var recorder: AudioRecord? = null
    @Volatile private var player: AudioTrack? = null
    private var recordThread: Thread? = null
    private val captured = ByteArrayOutputStream()

    fun setOnState(callback: (String) -> Unit) {
        onState = callback
    }

    /** 校验地址与证书指纹后在后台线程握手；结果经状态回调报告，不阻塞调用方。 */
    fun connect(context: Context, address: String, pin: String, token: String) {
        require(pin.matches(Regex("[0-9a-fA-F]{64}"))) { "证书指纹应为 64 位十六进制" }
        val uri = URI("https://$address/")
        val host = uri.host ?: throw IllegalArgumentException("小车地址无效：$address")
        val expected = ByteArray(32) { i -> pin.substring(2 * i, 2 * i + 2).toInt(16).toByte() }
        factory = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf(PinnedTrustManager(expected)), SecureRandom())
        }.socketFactory
        baseUrl = "https://$host:${uri.port.takeIf { it > 0 } ?: 47182}"
        this.token = token
        notify("正在连接")
        runWorker {
            try {
                post("/xiaozhi/open", "application/json", "{}".toByteArray())
                connected = true
                notify("已连接，请按住说话")
            } catch (e: Exception) {
                Log.w(TAG, "connect failed", e)
                notify("连接失败：${e.message}")
            }
        }
    }

    /** 开始录音；麦克风不可用时返回 false。 */
    fun startListening(): Boolean {
        if (!connected || recorder != null) return false
        val size = maxOf(
            AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
            3840,
        )
        val record = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size)
        } catch (e: Exception) {
            null
        }
        if (record == null || record.state != AudioRecord.STATE_INITIALIZED) {
            record?.release()
            notify("麦克风不可用")
            return false
        }
        synchronized(captured) { captured.reset() }
        recorder = record
        record.startRecording()
        recordThread = Thread({
            val buffer = ByteArray(960)
            while (recorder === record && synchronized(captured) { captured.size() } < MAX_CAPTURE_BYTES) {
                val read = record.read(buffer, 0, buffer.size)
                if (read <= 0) break
                synchronized(captured) { captured.write(buffer, 0, read) }
            }
        }, "xiaozhi-record").apply { start() }
        notify("正在听…")
        return true
    }

    /** 停止录音，把录到的话发给小车，并播放回复。 */
    fun stopListening() {
        val record = recorder ?: return
        recorder = null
        recordThread?.join(1000)
        recordThread = null
        runCatching { record.stop() }
        record.release()
        val pcm = synchronized(captured) { captured.toByteArray() }
        if (pcm.isEmpty()) {
            notify("没有录到声音，请按住说话")
            return
        }
        notify("正在发送…")
        runWorker {
            try {
                val reply = post("/xiaozhi/talk", "application/octet-stream", pcm)
                notify("正在播放回复…")
                play(reply)
                notify("播放完毕，请按住说话")
            } catch (e: Exception) {
                Log.w(TAG, "talk failed", e)
                notify("发送失败：${e.message}")
            }
        }
    }

    fun close() {
        connected = false
        recorder?.let { runCatching { it.stop() }; it.release() }
        recorder = null
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
        worker.shutdownNow()
    }

    private fun post(path: String, type: String, body: ByteArray): ByteArray {
        val connection = URL(baseUrl + path).openConnection() as HttpsURLConnection
        try {
            connection.sslSocketFactory = factory
            // 证书已按指纹固定，不再校验主机名。
            connection.hostnameVerifier = HostnameVerifier { _, _ -> true }
            connection.requestMethod = "POST"
            connection.connectTimeout = 5000
            connection.readTimeout = 20000
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", type)
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            val status = connection.responseCode
            if (status != 200) throw IllegalStateException("小车返回 $status")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    private fun play(pcm: ByteArray) {
        if (pcm.isEmpty()) return
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build())
            .setAudioFormat(AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build())
            .setBufferSizeInBytes(maxOf(pcm.size, 5760))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        player = track
        try {
            track.play()
            track.write(pcm, 0, pcm.size, AudioTrack.WRITE_BLOCKING)
            runCatching { track.stop() }
        } finally {
            track.release()
            if (player === track) player = null
        }
    }

    private fun runWorker(task: () -> Unit) {
        try {
            worker.execute(task)
        } catch (_: java.util.concurrent.RejectedExecutionException) {
        }
    }

    private fun notify(message: String) {
        // 状态回调总在主线程执行。
        mainHandler.post { onState?.invoke(message) }
    }
}
