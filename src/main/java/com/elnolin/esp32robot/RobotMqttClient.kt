/*
 * Controls one robot over two channels. MQTT over TLS handles device status, IR patterns,
 * app-update notices and fallback commands. Direct UDP to the robot's address carries joystick
 * motion, pings, tuning and IMU data. Status messages on robot/<id>/status pick the active device
 * and supply the UDP endpoint, and until an address is known (from status or useSavedEndpoint) the
 * realtime loop sends nothing. A single-thread scheduler runs the 40 ms realtime frame and every
 * queued motion send, while a daemon thread reads UDP replies and fans them out through the on*
 * callbacks. disconnect() stops motion first, then shuts down the scheduler, socket and MQTT
 * connection.
 */
package com.elnolin.esp32robot

import android.content.Context
import android.util.Log
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.lifecycle.MqttDisconnectSource
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client
import com.hivemq.client.mqtt.mqtt5.message.auth.Mqtt5SimpleAuth
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.InetAddress
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimum spacing between the immediate motion frames that drive() and turret() queue on top of
 * the periodic frames.
 */
private const val KICK_MIN_GAP_MS = 25L
private const val STATUS_PING_INTERVAL_MS = 500L
/**
 * This gap is shorter than the 40 ms scheduler period, so while sticks are active the periodic
 * frame resends motion on every tick.
 */
private const val TICK_MIN_GAP_MS = 20L
/**
 * Heartbeats arriving faster than this still report gear, but they reach onStatus only once per
 * window; heartbeats at 0, 200 and 400 ms yield status callbacks at 0 and 400 ms.
 */
private const val UDP_STATUS_MIN_GAP_MS = 400L

class RobotMqttClient(macAddress: String) {

    /**
     * Callbacks run on whichever thread delivers the data, either the MQTT callback thread or the
     * UDP receiver thread.
     */
    var onStatus: ((DeviceStatus) -> Unit)? = null
    var onImu: ((ImuSample) -> Unit)? = null
    var onUpdateManifest: ((String) -> Unit)? = null
    var onGear: ((Int) -> Unit)? = null
    var onImuCal: ((String, Int, String?) -> Unit)? = null
    var onAuthError: ((cmd:String, reason:String) -> Unit)? = null
    var onIrReceived: ((List<Int>) -> Unit)? = null
    /** 设置后在下一帧重新发送摇杆手感配置。 */
    @Volatile var stickTuning: StickTuning? = null
        set(value) {
            field = value
            // Zeroing the timestamp makes the next realtime frame resend the config instead of
            // waiting out the 5 s interval.
            lastStickCfgMillis = 0L
        }

    @Volatile var token: String? = null
        set(value) {
            field = value
            // Keeps the talk client's token in step with the one stamped on control messages.
            talkClient.token = value
        }
    private val deviceId = deviceIdFromMac(macAddress)
    private val statusTopic = "robot/+/status"
    private val appUpdateTopic = ""
    /**
     * Starts as the MAC-derived id; if it is blank, the first well-formed status topic sets it.
     */
    @Volatile private var activeDeviceId = deviceId
    @Volatile private var udpAddress: InetAddress? = null
    /**
     * Destination port for UDP commands until a status message supplies one.
     */
    @Volatile private var udpPort: Int = 8208
    /**
     * One socket both sends commands and receives replies, so the robot answers to this socket's
     * local port.
     */
    private val udpSocket = DatagramSocket()
    private val realtimeExecutor = Executors.newSingleThreadScheduledExecutor()
    @Volatile private var running = true
    /**
     * Set on the first connection so that reconnects skip subscribing again.
     */
    @Volatile private var subscribed = false
    private val talkClient = RobotTalkClient()
    private val client = Mqtt5Client.builder()
        .identifier("app-${UUID.randomUUID()}")
        .serverHost(MqttConfig.HOST)
        .serverPort(MqttConfig.PORT)
        .sslWithDefaultConfig()
        .simpleAuth(Mqtt5SimpleAuth.builder().username(MqttConfig.USERNAME).password(MqttConfig.PASSWORD.toByteArray()).build())
        .addDisconnectedListener { context ->
            if (!running || context.source == MqttDisconnectSource.USER) return@addDisconnectedListener
            // Backoff doubles per attempt and is capped at 15 s: attempts 0, 1, 2 and 3 wait 1, 2,
            // 4 and 8 s, and attempt 4 or later waits 15 s instead of 16.
            val attempt = context.reconnector.attempts.coerceIn(0, 4)
            val delaySeconds = minOf(1L shl attempt, 15L)
            context.reconnector.reconnect(true).delay(delaySeconds, TimeUnit.SECONDS)
        }
        .addConnectedListener { onMqttConnected() }
        .buildAsync()

    init {
        // The loop starts at construction, before connect(), and each tick returns early until a
        // UDP address is known.
        realtimeExecutor.scheduleAtFixedRate(
            ::sendRealtimeFrame,
            0,
            40,
            TimeUnit.MILLISECONDS,
        )
        // The thread is a daemon so its blocking receive does not keep the process alive; it ends
        // once disconnect() clears running and closes the socket.
        Thread(::receiveUdpFrames, "RobotImuReceiver").apply {
            isDaemon = true
            start()
        }
    }

    fun connect() {
        // Errors are only logged here, and callers get no result.
        client.connectWith().send()
            .whenComplete { _, error ->
                if (error != null) {
                    Log.w("RobotMqttClient", "connect failed, will retry", error)
                }
            }
    }

    var onTalkState: ((Boolean, String?) -> Unit)?
        get() = talkClient.onState
        set(value) { talkClient.onState = value }

    private fun onMqttConnected() {
        // A connection that completes after disconnect() is dropped at once.
        if (!running) {
            // 已调用过 disconnect()，直接断开本次连接。
            client.disconnect()
            return
        }
        if (subscribed) return  // 重连时不重复订阅。
        subscribed = true
        subscribeToDeviceList()
        subscribeToIr()
        subscribeToAppUpdates()
    }

    fun useSavedEndpoint(ipv6: String) {
        val host = normalizeIpv6Literal(ipv6)
        // A saved address never overrides one already learned from a status message.
        if (host.isBlank() || udpAddress != null) return
        try {
            // Resolution runs on the realtime thread, and the check is repeated there because a
            // status message may have set the address in the meantime.
            realtimeExecutor.execute {
                if (udpAddress != null) return@execute
                try {
                    // Only IPv6 results are accepted; anything else leaves the endpoint unset.
                    val address = InetAddress.getByName(host) as? Inet6Address ?: return@execute
                    udpAddress = address
                    talkClient.updateEndpoint(address, 8209)
                    // Forces a ping on the next frame.
                    lastStatusPingMillis = 0L
                } catch (error: Exception) {
                    Log.w("RobotUdpControl", "saved robot address unusable", error)
                }
            }
        } catch (e: RejectedExecutionException) {
        }
    }

    fun refreshDeviceList() {
        // Subscribing again makes the broker redeliver retained statuses.
        subscribeToDeviceList()
    }

    private fun subscribeToDeviceList() {
        client.subscribeWith()
            .topicFilter(statusTopic)
            .qos(MqttQos.AT_LEAST_ONCE)
            .callback(::handleStatusMessage)
            .send()
    }

    fun disconnect() {
        // stopAll() and the UDP stop request go out while the socket is still open. Clearing
        // running afterwards, then closing the socket, lets the receiver thread exit quietly.
        stopAll()
        sendUdp("") { put("action", "stop") }
        running = false
        talkClient.close()
        realtimeExecutor.shutdownNow()
        udpSocket.close()
        client.disconnect()
    }

    private fun handleStatusMessage(message: Mqtt5Publish) {
        val parts = message.topic.toString().split('/')
        val messageDeviceId = if (parts.size == 3 &&
            parts[0] == "robot" &&
            parts[2] == "status"
        ) {
            // A status from any robot is accepted, and its id becomes active only when none is set
            // yet.
            parts[1].also { parsed ->
                if (activeDeviceId.isBlank()) {
                    activeDeviceId = parsed
                }
            }
        } else {
            // Messages with malformed topics are attributed to the active device.
            activeDeviceId
        }

        val payload = message.payload
            .orElse(null)
            ?.let { StandardCharsets.UTF_8.decode(it).toString() } ?: return
        try {
            val json = JSONObject(payload)
            val ipv6Normalized = normalizeIpv6Literal(json.optString("ipv6"))
            val controlPort = json.optInt("", 8208)
            val audioPort = json.optInt("audio_port", 8209)
            // IMU angles inside a status need at least three values, read as pitch, roll and yaw.
            json.optJSONArray("")?.takeIf { it.length() >= 3 }?.let { imu ->
                val yaw = imu.optDouble(2)
                // Heading is the yaw wrapped into 0..360 only when magValid holds, so a yaw of -90
                // gives 270; otherwise heading is NaN and no calibration flag is set.
                val magValid = json.has("")
                onImu?.invoke(
                    ImuSample(
                        pitch = imu.optDouble(0),
                        roll = imu.optDouble(1),
                        yaw = yaw,
                        hdg = if (magValid) (yaw + 360.0) % 360.0 else Double.NaN,
                        magCalibrated = if (magValid) json.optBoolean("") else null,
                    ),
                )
            }
            // Only the active robot's status moves the UDP endpoint; statuses from other robots
            // still reach onStatus below.
            if (messageDeviceId == activeDeviceId && ipv6Normalized.isNotBlank()) {
                try {
                    val addr = InetAddress.getByName(ipv6Normalized)
                    udpAddress = addr
                    udpPort = controlPort
                    if (addr is Inet6Address) {
                        // Talk needs an IPv6 address, so an IPv4 result updates control but not
                        // audio.
                        talkClient.updateEndpoint(addr, audioPort)
                    }
                } catch (error: Exception) {
                    // A failed lookup clears the endpoint, which pauses realtime frames until a
                    // later status resolves.
                    udpAddress = null
                    Log.w("RobotUdpControl", "cannot resolve robot address $ipv6Normalized", error)
                }
            }
            // Retained messages replay the broker's stored copy, so their gear is not reported as
            // a fresh change.
            if (messageDeviceId == activeDeviceId && !message.isRetain) {
                val gear = json.optInt("gear", 0)
                if (gear in 1..3) onGear?.invoke(gear)
            }
            onStatus?.invoke(
                parseDeviceStatus(
                    json,
                    messageDeviceId,
                    retained = message.isRetain,
                ),
            )
        } catch (error: Exception) {
            Log.w("RobotMqttClient", "bad status payload: $payload", error)
        }
    }

    /**
     * Shared by MQTT statuses and UDP heartbeats; optional fields become null when their key is
     * missing, and ac is built only when an object is present.
     */
    private fun parseDeviceStatus(
        json: JSONObject,
        robotId: String,
        retained: Boolean,
    ): DeviceStatus =
        DeviceStatus(
            robotId = robotId,
            ipv6 = normalizeIpv6Literal(json.optString("ipv6")),
            h264Port = json.optInt("h264_port", 47182),
            mjpegPort = json.optInt("", 81),
            ctrlPort = json.optInt("", 8208),
            audioPort = json.optInt("audio_port", 8209),
            mac = json.optString("mac"),
            uptimeS = json.optLong("uptime_s"),
            freeHeap = json.optLong("free_heap"),
            retainedSnapshot = retained,
            gear = if (json.has("")) json.optInt("") else null,
            rssi = if (json.has("")) json.optInt("") else null,
            ac = json.optJSONObject("")?.let {
                RobotAcSync(
                    name = it.optString("name"),
                    codec = it.optString("codec"),
                    state = it.optString("state"),
                )
            },
        )

    /**
     * Nothing is sent until an active device id is known; the caller's fields are added last, so
     * they can overwrite type or token.
     */
    private fun publish(type: String, build: JSONObject.() -> Unit = {}) {
        val id = activeDeviceId
        if (id.isBlank()) return
        val payload = JSONObject().apply {
            put("type", type)
            token?.let { put("", it) }
            build()
        }.toString()
        client.publishWith()
            .topic("robot/$id/control")
            .qos(MqttQos.AT_LEAST_ONCE)
            .payload(payload.toByteArray(StandardCharsets.UTF_8))
            .send()
    }

    /**
     * Returns true when the datagram was handed to the socket, not when it was delivered. Callers
     * use the result to decide on an MQTT fallback or to advance a timer.
     */
    private fun sendUdp(type: String, build: JSONObject.() -> Unit = {}): Boolean {
        val address = udpAddress ?: return false
        return try {
            val payload = JSONObject().apply {
                put("type", type)
                // Unlike publish(), the UDP payload includes this field even when no token is set.
                token?.let { put("", it) } ?: put("", "")
                build()
            }.toString().toByteArray(StandardCharsets.UTF_8)
            udpSocket.send(DatagramPacket(payload, payload.size, address, udpPort))
            true
        } catch (error: Exception) {
            Log.w("RobotUdpControl", "UDP $type failed", error)
            false
        }
    }

    fun setGear(level: Int): Boolean {
        // Levels outside 1..3 are rejected without sending anything.
        if (level !in 1..3) return false
        return sendUdp("gear") { put("level", level) }
            .also { sent ->
                if (sent) {
                    // After a gear change, a ping goes out on the next frame so the heartbeat
                    // reports the new gear soon.
                    lastStatusPingMillis = 0L
                }
            }
    }

    /**
     * Caller threads write these values and the realtime thread reads them; each field is volatile
     * on its own, so an x/y pair is not updated together.
     */
    @Volatile private var driveActive = false
    @Volatile private var turretActive = false
    @Volatile private var driveX = 0f
    @Volatile private var driveY = 0f
    @Volatile private var turretX = 0f
    @Volatile private var turretY = 0f
    @Volatile private var lastMotionSendMillis = 0L
    @Volatile private var lastImuSubscribeMillis = 0L
    @Volatile private var lastStatusPingMillis = 0L
    @Volatile private var lastStickCfgMillis = 0L
    @Volatile private var lastUdpStatusMillis = 0L

    /** 发送当前摇杆合成帧，距上次发送不足 minGapMs 时跳过；无运动状态时返回 false。 */
    private fun sendMotion(now: Long, minGapMs: Long): Boolean {
        // fromAxes returns null when there is no motion, which means no frame is sent and the
        // method returns false.
        val state = RealtimeMotionState.fromAxes(
            driveActive = driveActive,
            driveX = driveX,
            driveY = driveY,
            turretActive = turretActive,
            turretX = turretX,
            turretY = turretY,
        ) ?: return false
        // The method returns true even when throttled, because motion is ongoing; this suppresses
        // the idle ping in sendRealtimeFrame.
        if (now - lastMotionSendMillis >= minGapMs) {
            sendUdp("drive") {
                put("", state.driveX.toDouble())
                put("", state.driveY.toDouble())
            }
            sendUdp("turret") {
                put("", state.turretX.toDouble())
                put("", state.turretY.toDouble())
            }
            lastMotionSendMillis = now
        }
        return true
    }

    /**
     * After shutdown, queued work is dropped silently.
     */
    private fun runRealtime(block: () -> Unit) {
        try {
            realtimeExecutor.execute { block() }
        } catch (e: RejectedExecutionException) {
        }
    }

    private fun sendRealtimeFrame() {
        if (udpAddress == null) return
        val now = System.currentTimeMillis()
        // The IMU stream at 50 Hz is re-requested every 2 s. The timestamp advances only on a
        // successful send, so a failed request is retried on the next tick.
        if (now - lastImuSubscribeMillis >= 2000L) {
            if (sendUdp("") { put("action", "start"); put("rate_hz", 50) }) {
                lastImuSubscribeMillis = now
            }
        }
        stickTuning?.let { tuning ->
            if (now - lastStickCfgMillis >= 5000L) {
                if (sendUdp("stick_cfg") {
                    put("drive_expo", tuning.driveExpo.toDouble())
                    put("turn_rate", tuning.turnRate.toDouble())
                    put("pitch_rate", tuning.pitchRateUs)
                    put("pitch_expo", tuning.pitchExpo.toDouble())
                }) {
                    lastStickCfgMillis = now
                }
            }
        }
        // 摇杆帧按 TICK_MIN_GAP_MS 节流重发；状态按 STATUS_PING_INTERVAL_MS 轮询（ping）。
        val driving = sendMotion(now, minGapMs = TICK_MIN_GAP_MS)
        // A plain ping goes out once at least 500 ms have passed. On other ticks an idle robot
        // gets a ping with an extra field every 40 ms, while a moving one gets only motion frames.
        if (now - lastStatusPingMillis >= STATUS_PING_INTERVAL_MS) {
            if (sendUdp("ping")) lastStatusPingMillis = now
        } else if (!driving) {
            sendUdp("ping") { put("", true) }
        }
    }

    private fun receiveUdpFrames() {
        // The buffer is reused for every datagram, and longer datagrams are truncated to 4096
        // bytes.
        val packet = ByteArray(4096)
        while (running) {
            try {
                val datagram = DatagramPacket(packet, packet.size)
                udpSocket.receive(datagram)
                val source = udpAddress
                // Replies are accepted only from the current robot address and port; everything
                // else is dropped.
                if (datagram.address !is Inet6Address || source == null) continue
                if (datagram.address != source || datagram.port != udpPort) continue
                val json = JSONObject(
                    String(datagram.data, datagram.offset, datagram.length, StandardCharsets.UTF_8),
                )
                // 状态心跳帧：含 version + gear
                if (json.has("version") && json.has("gear")) {
                    val gear = json.optInt("gear", 0)
                    if (gear in 1..3) onGear?.invoke(gear)
                    val now = System.currentTimeMillis()
                    // 状态回调至少间隔 UDP_STATUS_MIN_GAP_MS。
                    if (now - lastUdpStatusMillis >= UDP_STATUS_MIN_GAP_MS &&
                        activeDeviceId.isNotBlank()
                    ) {
                        lastUdpStatusMillis = now
                        onStatus?.invoke(parseDeviceStatus(json, activeDeviceId, retained = false))
                    }
                    continue
                }
                // Unknown types are ignored.
                when (json.optString("type")) {
                    "auth_error" -> onAuthError?.invoke(json.optString("cmd"), json.optString("reason"))
                    "imu" -> ImuSample(
                        pitch = json.optDouble("pitch"),
                        roll = json.optDouble("roll"),
                        yaw = json.optDouble(""),
                        gx = json.optDouble("", Double.NaN),
                        gy = json.optDouble("", Double.NaN),
                        gz = json.optDouble("", Double.NaN),
                        ax = json.optDouble("", Double.NaN),
                        ay = json.optDouble("", Double.NaN),
                        az = json.optDouble("", Double.NaN),
                        temperature = json.optDouble("temp", Double.NaN),
                        mx = json.optDouble("", Double.NaN),
                        my = json.optDouble("", Double.NaN),
                        mz = json.optDouble("", Double.NaN),
                        hdg = json.optDouble("", Double.NaN),
                        magCalibrated = if (json.has("mcal")) json.optBoolean("mcal") else null,
                    ).also {
                        Log.d("RobotImu", it.toString())
                        onImu?.invoke(it)
                    }
                    "imu_cal" -> {
                        val state = json.optString("state")
                        val coverage = json.optInt("coverage")
                        // A blank reason is passed on as null.
                        val reason = json.optString("reason").takeIf { r -> r.isNotBlank() }
                        onImuCal?.invoke(state, coverage, reason)
                    }
                }
            } catch (error: Exception) {
                // After disconnect(), the exception from the closed socket ends the loop without
                // logging.
                if (running) Log.w("RobotImu", "UDP receive failed", error)
            }
        }
    }

    /**
     * Axes are clamped to -1..1 and count as active outside a 0.02 dead zone, so (0.01, 0.015) is
     * idle. Going from active to idle sends one zero drive frame; any other call queues an
     * immediate, throttled motion frame.
     */
    suspend fun drive(x: Float, y: Float) {
        val wasActive = driveActive
        driveX = x.coerceIn(-1f, 1f)
        driveY = y.coerceIn(-1f, 1f)
        driveActive = abs(driveX) > 0.02f || abs(driveY) > 0.02f
        if (wasActive && !driveActive) {
            runRealtime {
                sendUdp("drive") {
                    put("", 0.0)
                    put("", 0.0)
                }
            }
        } else {
            runRealtime { sendMotion(System.currentTimeMillis(), minGapMs = KICK_MIN_GAP_MS) }
        }
    }

    /**
     * Zeroes the axes at once. Then, on the realtime thread, it sends a zero frame and calls
     * stopAll() if the turret is also idle when that code runs.
     */
    suspend fun releaseDrive() {
        driveX = 0f
        driveY = 0f
        driveActive = false
        runRealtime {
            sendUdp("drive") {
                put("", 0.0)
                put("", 0.0)
            }
            if (!turretActive && !driveActive) stopAll()
        }
    }

    /**
     * Mirrors drive() for the turret axes; the shared sendMotion sends both drive and turret
     * frames.
     */
    suspend fun turret(x: Float, y: Float) {
        val wasActive = turretActive
        turretX = x.coerceIn(-1f, 1f)
        turretY = y.coerceIn(-1f, 1f)
        turretActive = abs(turretX) > 0.02f || abs(turretY) > 0.02f
        if (wasActive && !turretActive) {
            runRealtime {
                sendUdp("turret") {
                    put("", 0.0)
                    put("", 0.0)
                }
            }
        } else {
            runRealtime { sendMotion(System.currentTimeMillis(), minGapMs = KICK_MIN_GAP_MS) }
        }
    }

    /**
     * Mirrors releaseDrive(), so stopAll() runs only when both sticks are idle when the queued
     * block executes.
     */
    suspend fun releaseTurret() {
        turretX = 0f
        turretY = 0f
        turretActive = false
        runRealtime {
            sendUdp("turret") {
                put("", 0.0)
                put("", 0.0)
            }
            if (!driveActive && !turretActive) stopAll()
        }
    }

    private fun subscribeToAppUpdates() {
        client.subscribeWith()
            .topicFilter(appUpdateTopic)
            .qos(MqttQos.AT_LEAST_ONCE)
            .callback { message ->
                val payload = message.payload.orElse(null)
                    ?.let { StandardCharsets.UTF_8.decode(it).toString() } ?: return@callback
                try {
                    val manifestUrl = JSONObject(payload).optString("manifestUrl").trim()
                        .takeIf { it.startsWith("https://") || it.startsWith("http://") }
                    if (manifestUrl != null) onUpdateManifest?.invoke(manifestUrl)
                } catch (error: Exception) {
                    Log.w("RobotMqttClient", "bad app update payload: $payload", error)
                }
            }
            .send()
    }

    /**
     * Goes over MQTT only, so it needs an active device id but no UDP endpoint.
     */
    suspend fun fire() = publish("fire")

    private fun subscribeToIr() {
        client.subscribeWith()
            .topicFilter("robot/+/ir")
            .qos(MqttQos.AT_MOST_ONCE)
            .callback { message ->
                val parts = message.topic.toString().split('/')
                // Patterns from robots other than the active one are ignored, and non-numeric
                // entries become 0.
                if (parts.getOrNull(1) != activeDeviceId) return@callback
                val payload = message.payload.orElse(null)
                    ?.let { StandardCharsets.UTF_8.decode(it).toString() } ?: return@callback
                try {
                    val arr = JSONObject(payload).optJSONArray("pattern") ?: return@callback
                    onIrReceived?.invoke((0 until arr.length()).map { arr.optInt(it) })
                } catch (error: Exception) {
                    Log.w("RobotMqttClient", "", error)
                }
            }
            .send()
    }

    fun sendIr(freq: Int, pulses: List<Int>) {
        val build: JSONObject.() -> Unit = {
            put("freq", freq)
            put("pattern", JSONArray(pulses))
        }
        // The payload is built once just to measure it. If it exceeds 1200 bytes, or if the UDP
        // send fails, the command goes over MQTT, so a 1500-byte pattern always uses MQTT.
        val wireByteLen = JSONObject()
            .apply { put("type", "ir_send"); put("", token ?: ""); build() }
            .toString()
            .toByteArray(StandardCharsets.UTF_8)
            .size
        if (wireByteLen > 1_200 || !sendUdp("ir_send", build)) {
            publish("ir_send", build)
        }
    }

    /**
     * Sent over MQTT only.
     */
    suspend fun voice(active: Boolean) = publish("voice") { put("active", active) }

    fun syncAc(name: String, codec: String, state: String) {
        val build: JSONObject.() -> Unit = {
            put("name", name)
            put("codec", codec)
            put("state", state)
        }
        // UDP is tried first; MQTT is used only when there is no endpoint or the send throws.
        if (!sendUdp("ac_sync", build)) publish("ac_sync", build)
    }

    /**
     * 发 IMU 校准命令。
     */
    fun sendImuCal(action: String, spin: Boolean = false) {
        // UDP only, with no fallback, so the command is dropped when no endpoint is known.
        sendUdp("") {
            put("action", action)
            if (spin) put("spin", true)
        }
    }

    /** 开始对讲。 */
    fun startTalk(context: Context) = talkClient.start(context)

    /** 停止对讲。 */
    fun stopTalk() = talkClient.stop()

    /**
     * Clears every axis so later frames send no motion, then sends stop over both UDP and MQTT.
     * Either send is skipped when its endpoint or device id is missing.
     */
    fun stopAll() {
        driveActive = false
        turretActive = false
        driveX = 0f
        driveY = 0f
        turretX = 0f
        turretY = 0f
        sendUdp("stop")
        publish("stop")
    }

    companion object {
        /**
         * Strips colons and dashes, then lowercases, so AA:BB-CC becomes aabbcc.
         */
        fun deviceIdFromMac(mac: String): String =
            mac.replace(":", "").replace("-", "").trim().lowercase().ifBlank { "" }
    }
}
