/*
 * Talks to a backend over HTTPS whose address is learned from a retained MQTT message, and keeps
 * the login session, the last selected robot and the backend address in one SharedPreferences
 * file. Each API call runs request → withServer → send. withServer picks a base URL from the
 * in-memory or stored address, falls back to discover over MQTT, and tries IPv6 before IPv4. send
 * and download connect through pinnedFactory, which accepts a server only when the SHA-256
 * fingerprint of its leaf key matches the pin. Non-2xx replies become BackendException with the
 * HTTP code, and running out of addresses gives code 0.
 */
package com.elnolin.esp32robot

import android.content.Context
import android.util.Base64
import android.util.Log
import com.hivemq.client.mqtt.MqttGlobalPublishFilter
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client
import com.hivemq.client.mqtt.mqtt5.message.auth.Mqtt5SimpleAuth
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * 后台 HTTPS 直连客户端。服务器证书按 SPKI 指纹固定（[PIN]）。
 *
 * 后台地址从 MQTT（robot-admin/server 保留消息）取回，并缓存在本地。
 *
 * 所有 HTTP 调用必须在子线程执行。后台返回非 2xx 时抛 [BackendException]，code 为 HTTP 状态码。
 */
object BackendClient {
    private const val TAG = "BackendClient"
    /**
     * One preferences file holds the session, selected-robot and server-address keys, so
     * clearSession and saveSelected both remove selection keys from the same store.
     */
    private const val PREFS = "backend_auth"
    // 真正的安全锚。SPKI 指纹，不是证书指纹：换证书不换密钥的话，这个不用改。
    private const val PIN = "sha256/ScbNvzvF9legVzcUVh9RBT24L1ZsPNALPVDkKOj0ktE="
    private const val ANNOUNCE_TOPIC = "robot-admin/server"

    /**
     * Volatile so an address set by discover on one worker thread is seen by others. Null means
     * cachedServer re-reads preferences next time, and withServer resets it after a round where
     * every address failed.
     */
    @Volatile
    private var server: BackendServer? = null

    /**
     * Built once, on the first HTTPS call. The system property esp32robot.backend.pin, when set,
     * replaces PIN.
     */
    private val pinnedFactory: SSLSocketFactory by lazy {
        // 只认 SPKI 指纹等于 PIN 的服务器证书；后台换了密钥就连不上。
        val pin = System.getProperty("esp32robot.backend.pin") ?: PIN
        val tm = object : X509TrustManager {
            // Every client chain is rejected; this context is only used for outgoing connections.
            override fun checkClientTrusted(c: Array<out X509Certificate>?, a: String?) =
                throw CertificateException()

            // Only the first (leaf) certificate is examined. The result depends solely on its
            // public key fingerprint, not on issuer or expiry.
            override fun checkServerTrusted(c: Array<out X509Certificate>?, a: String?) {
                val spki = c?.firstOrNull()?.publicKey?.encoded
                    ?: throw CertificateException("后台没给证书")
                // The fingerprint is "sha256/" plus unwrapped standard Base64 of the SHA-256 of
                // the DER-encoded SubjectPublicKeyInfo, the same form as PIN.
                val fp = "sha256/" + Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(spki), Base64.NO_WRAP,
                )
                if (fp != pin) throw CertificateException("后台证书指纹不符（不是你的后台，或后台换过证书）")
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        SSLContext.getInstance("TLS").apply {
            // Null key managers mean no client certificate is offered.
            init(null, arrayOf<TrustManager>(tm), SecureRandom())
        }.socketFactory
    }

    // ---------- 会话 ----------

    fun loadSession(context: Context): UserSession? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing "session" key means logged out. Other fields default to empty strings, role
        // "user" and perms 0.
        val s = p.getString("session", null) ?: return null
        return UserSession(
            s,
            p.getString("name", "") ?: "",
            p.getString("display", "") ?: "",
            p.getString("role", "user") ?: "user",
            p.getInt("perms", 0),
        )
    }

    private fun saveSession(context: Context, s: UserSession) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("session", s.session)
            .putString("name", s.name)
            .putString("display", s.display)
            .putString("role", s.role)
            .putInt("perms", s.perms)
            .apply()
    }

    /**
     * Removes the session and the selected robot. name/display/role/perms and the server address
     * stay stored, but loadSession still returns null without "session".
     */
    fun clearSession(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("session").remove("device_id").remove("mac").remove("title")
            .apply()
    }

    // ---------- 「记住上次选的机器」持久化 ----------

    fun loadSelected(context: Context): SelectedRobot? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val id = p.getString("device_id", null) ?: return null
        // A missing title falls back to the device id.
        return SelectedRobot(id, p.getString("mac", "") ?: "", p.getString("title", id) ?: id)
    }

    fun saveSelected(context: Context, robot: SelectedRobot?) {
        val e = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        // Passing null clears the selection instead of storing it.
        if (robot == null) e.remove("device_id").remove("mac").remove("title")
        else e.putString("device_id", robot.deviceId).putString("mac", robot.mac).putString("title", robot.title)
        e.apply()
    }

    // ---------- MQTT 保留消息取后台地址 ----------

    /** MQTT 5 订阅 robot-admin/server 拿保留消息，超时没收到就返回 null。 */
    fun discover(context: Context, timeoutSec: Long = 6): BackendServer? {
        // A fresh random client id each call, because an MQTT broker drops an existing connection
        // that uses the same id.
        val client = Mqtt5Client.builder()
            .identifier("app-find-${UUID.randomUUID()}")
            .serverHost(MqttConfig.HOST).serverPort(MqttConfig.PORT)
            .sslWithDefaultConfig()
            .simpleAuth(Mqtt5SimpleAuth.builder().username("app-user")
                .password("YOUR_MQTT_PASSWORD".toByteArray(StandardCharsets.UTF_8)).build())
            .buildBlocking()
        try {
            client.connect()
            // The publish stream is opened before subscribing, so the retained message the broker
            // sends right after the subscription is not missed.
            client.publishes(MqttGlobalPublishFilter.ALL).use { pubs ->
                client.subscribeWith().topicFilter(ANNOUNCE_TOPIC).send()
                // Only the first message within the timeout is used. receive yields an empty
                // Optional on timeout, which becomes null.
                val msg: Mqtt5Publish = pubs.receive(timeoutSec, TimeUnit.SECONDS).orElse(null)
                    ?: return null
                val payload = msg.payload.orElse(null) ?: return null
                val j = JSONObject(StandardCharsets.UTF_8.decode(payload).toString())
                // Missing fields become empty strings, port 8443 and ts 0. Blank addresses are
                // stored as they are.
                val srv = BackendServer(
                    j.optString("ipv6"), j.optString("ipv4"),
                    j.optInt("port", 8443), j.optLong("ts"),
                )
                // Kept in memory and in preferences, so cachedServer finds it after a restart.
                server = srv
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("srv_v6", srv.ipv6).putString("srv_v4", srv.ipv4)
                    .putInt("srv_port", srv.port).putLong("srv_ts", srv.ts).apply()
                return srv
            }
        } catch (e: Exception) {
            // Any failure, whether connecting, subscribing or parsing JSON, is logged and reported
            // as null, the same as a timeout.
            Log.w(TAG, "discover failed", e)
            return null
        } finally {
            // Disconnect errors are swallowed so they cannot replace the returned result.
            try { client.disconnect() } catch (_: Exception) {}
        }
    }

    private fun cachedServer(context: Context): BackendServer? {
        server?.let { return it }
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val v6 = p.getString("srv_v6", "") ?: ""
        val v4 = p.getString("srv_v4", "") ?: ""
        // With both addresses blank nothing usable is stored.
        if (v6.isBlank() && v4.isBlank()) return null
        return BackendServer(v6, v4, p.getInt("srv_port", 8443), p.getLong("srv_ts", 0))
            .also { server = it }
    }

    // ---------- HTTPS ----------

    /** 先试缓存的地址；失败就重新从 MQTT 取一遍再试。两轮都失败才算后台连不上。 */
    private fun <T> withServer(context: Context, what: String, block: (base: String) -> T): T {
        var lastErr: Exception? = null
        // Example: round 0 uses the stored server. If its IPv6 and IPv4 both throw IOException,
        // server is cleared and round 1 calls discover. If discover gives null, the error is "not
        // found" with code 0. If the new addresses also fail, the final exception carries the last
        // IOException message.
        repeat(2) { attempt ->
            val srv = (if (attempt == 0) cachedServer(context) else null)
                ?: discover(context)
                ?: throw BackendException(0, "找不到后台：后台电脑没开，或者还没连上 MQTT")
            for (host in listOf(srv.ipv6, srv.ipv4).filter { it.isNotBlank() }) {
                val bracket = if (':' in host) "[$host]" else host
                val base = "https://$bracket:${srv.port}"
                try {
                    return block(base)
                } catch (e: BackendException) {
                    throw e // 后台明确说不行（401/403），不是地址的锅
                } catch (e: IOException) {
                    Log.w(TAG, "$what via $host failed", e)
                    lastErr = e
                }
            }
            server = null // 两个地址都不通，缓存作废再来一轮
        }
        throw BackendException(0, "连不上后台（${lastErr?.message ?: "网络错误"}）")
    }

    private fun request(
        context: Context, method: String, path: String, body: JSONObject?, session: String?,
    ): JSONObject = withServer(context, "$method $path") { base ->
        send(URL(base + path), method, body, session)
    }

    private fun send(url: URL, method: String, body: JSONObject?, session: String?): JSONObject {
        val conn = url.openConnection() as HttpsURLConnection
        conn.sslSocketFactory = pinnedFactory
        conn.hostnameVerifier = HostnameVerifier { _, _ -> true } // hostname 不是指纹保护对象，忽略
        // Timeouts are in milliseconds.
        conn.connectTimeout = 5000
        conn.readTimeout = 8000
        conn.requestMethod = method
        conn.setRequestProperty("Content-Type", "application/json")
        if (session != null) conn.setRequestProperty("Authorization", "Bearer $session")
        try {
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toString().toByteArray(StandardCharsets.UTF_8)) }
            }
            val code = conn.responseCode
            // errorStream can be null, in which case the body is treated as "{}".
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { String(it.readBytes(), StandardCharsets.UTF_8) } ?: "{}"
            // An unparseable body becomes an empty object, so the error message falls back to the
            // "后台返回 code" text.
            val json = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
            if (code !in 200..299) {
                throw BackendException(code, json.optString("error", "后台返回 $code"))
            }
            return json
        } finally {
            conn.disconnect()
        }
    }

    // ---------- API ----------

    fun login(context: Context, username: String, password: String): UserSession {
        val r = request(
            context, "POST", "/api/login",
            JSONObject().put("username", username).put("password", password), null,
        )
        // getJSONObject and getString throw JSONException if the reply lacks user or session, and
        // nothing is saved in that case.
        val u = r.getJSONObject("user")
        val s = UserSession(
            r.getString("session"), u.optString("name"), u.optString("display"),
            u.optString("role"), u.optInt("perms"),
        )
        saveSession(context, s)
        return s
    }

    fun logout(context: Context, session: UserSession) {
        // Errors from the backend are ignored so the local session is cleared in every case.
        try { request(context, "POST", "/api/logout", JSONObject(), session.session) } catch (_: Exception) {}
        clearSession(context)
    }

    fun robots(context: Context, session: UserSession): List<RobotEntry> {
        val arr = request(context, "GET", "/api/robots", null, session.session)
            .getJSONArray("robots")
        // Absent fields in each entry become empty strings, false or 0.
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            RobotEntry(
                o.optString("device_id"), o.optString("mac"), o.optString("alias"),
                o.optString("version"), o.optBoolean("online"),
                o.optString("state"), o.optInt("perms"),
            )
        }
    }

    fun bind(context: Context, session: UserSession, deviceId: String) {
        request(context, "POST", "/api/bind", JSONObject().put("device_id", deviceId), session.session)
    }

    fun unbind(context: Context, session: UserSession, deviceId: String) {
        request(context, "POST", "/api/unbind", JSONObject().put("device_id", deviceId), session.session)
    }

    /** 上报当前状态：在列表页，或正在控制 [deviceId] 这台机器。 */
    fun heartbeat(context: Context, session: UserSession, deviceId: String?) {
        // State is "control" plus device_id when a robot is given, otherwise "list" with no
        // device_id.
        val body = JSONObject()
            .put("state", if (deviceId != null) "control" else "list")
            .put("app", BuildConfig.VERSION_NAME)
        if (deviceId != null) body.put("device_id", deviceId)
        request(context, "POST", "/api/heartbeat", body, session.session)
    }

    // ---------- app 自升级 ----------

    /** 取后台上的最新版本清单（需要已登录）。 */
    fun updateManifest(context: Context): JSONObject {
        // Uses the stored session rather than a parameter. If none is stored, a 401 is thrown
        // without touching the network.
        val session = loadSession(context) ?: throw BackendException(401, "未登录")
        return request(context, "GET", "/api/update/latest", null, session.session)
    }

    /**
     * 下载后台上的文件（相对路径）到 [dest]，
     * [onProgress] 上报（已下, 总字节，总字节可能 -1）。与 [send] 一样用证书固定
     * 工厂，保留多地址重试。
     */
    fun download(
        context: Context,
        path: String,
        dest: File,
        onProgress: (Long, Long) -> Unit,
    ) {
        val session = loadSession(context) ?: throw BackendException(401, "未登录")
        // The whole transfer runs inside withServer. An IOException mid-download restarts on the
        // next address and rewrites dest from the start.
        withServer(context, "GET $path") { base ->
            val conn = URL(base + path).openConnection() as HttpsURLConnection
            conn.sslSocketFactory = pinnedFactory
            conn.hostnameVerifier = HostnameVerifier { _, _ -> true }
            conn.connectTimeout = 5000
            conn.readTimeout = 20000
            conn.setRequestProperty("Authorization", "Bearer ${session.session}")
            try {
                val code = conn.responseCode
                // An HTTP error stops the download immediately; the other address is not tried.
                if (code !in 200..299) throw BackendException(code, "下载失败：后台返回 $code")
                // The value is -1 when the server sends no Content-Length, and it is passed
                // through to onProgress.
                val total = conn.contentLengthLong
                dest.parentFile?.mkdirs()
                conn.inputStream.use { input ->
                    dest.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        var done = 0L
                        var lastReport = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            // Reports at most once per 256 KiB received. With full 64 KiB reads
                            // that is every fourth read.
                            if (done - lastReport >= 256 * 1024) {
                                lastReport = done
                                onProgress(done, total)
                            }
                        }
                        // A final report always follows end of stream, so the caller sees the full
                        // byte count even when the last stretch was under 256 KiB.
                        onProgress(done, total)
                    }
                }
            } finally {
                conn.disconnect()
            }
        }
    }

    fun token(context: Context, session: UserSession, deviceId: String): RobotToken {
        val r = request(
            context, "POST", "/api/token",
            JSONObject().put("device_id", deviceId), session.session,
        )
        return RobotToken(
            deviceId, r.getString("token"), r.optLong("exp"),
            r.optInt("perms"), r.optBoolean("strict"),
        )
    }
}
