/*
 * Sends one IR button press to a robot as an HTTPS POST to /ir/send, trusting only the certificate
 * whose SHA-256 fingerprint the caller supplies. send validates its arguments, builds a TLS
 * context around PinnedTrustManager, posts a JSON body with a bearer token and maps the reply to a
 * Result.
 */
package com.elnolin.esp32robot

import java.net.URL
import java.security.SecureRandom
import java.util.UUID
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object IrDirectClient {
    /**
     * Sent means a 200 reply with ok true; Rejected carries a definite refusal status;
     * OutcomeUnknown means the press may or may not have happened.
     */
    sealed class Result {
        object Sent : Result()
        data class Rejected(val status: Int) : Result()
        object OutcomeUnknown : Result()
    }

    /**
     * Yields 32 lowercase hex characters, the form send requires.
     */
    fun newRequestId(): String = UUID.randomUUID().toString().replace("-", "")

    suspend fun send(
        address: String,
        port: Int,
        certificateSha256: String,
        token: String,
        modelId: String,
        button: Int,
        requestId: String
    ): Result = withContext(Dispatchers.IO) {
        // These checks run outside the try, so bad arguments throw IllegalArgumentException
        // instead of becoming OutcomeUnknown.
        require(port in 1..65535 && token.isNotBlank())
        require(address.matches(Regex("[A-Za-z0-9.:-]+")))
        require(certificateSha256.matches(Regex("[0-9a-f]{64}")))
        require(modelId.matches(Regex("[0-9a-f]{24}")) && button in 0..65535)
        require(requestId.matches(Regex("[0-9a-f]{32}")))
        // IPv6 literals need brackets in a URL, so fe80::1 becomes [fe80::1].
        val host = if (address.contains(':') && !address.startsWith("[")) "[$address]" else address
        // Each hex pair becomes one byte, e.g. "a3" gives (10 shl 4) + 3 = 163, stored as -93.
        val expected = ByteArray(32) { i -> ((Character.digit(certificateSha256[2 * i], 16) shl 4) + Character.digit(certificateSha256[2 * i + 1], 16)).toByte() }
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf(PinnedTrustManager(expected)), SecureRandom())
        var connection: HttpsURLConnection? = null
        try {
            connection = (URL("https://$host:$port/ir/send").openConnection() as HttpsURLConnection).apply {
                sslSocketFactory = context.socketFactory
                // The server certificate is pinned by its SHA-256 fingerprint, so the host name is not checked.
                hostnameVerifier = HostnameVerifier { _, _ -> true }
                requestMethod = "POST"
                connectTimeout = 5000
                readTimeout = 10000
                instanceFollowRedirects = false
                doOutput = true
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json")
            }
            val body = JSONObject()
                .put("model", modelId)
                .put("button", button)
                .put("request", requestId)
                .toString()
                .toByteArray(Charsets.UTF_8)
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            val status = connection.responseCode
            if (status != 200) {
                if (status == 409) return@withContext Result.OutcomeUnknown
                // 503 and every 4xx except 409 count as refusals; other statuses are unknown.
                if (status !in 400..499 && status != 503) return@withContext Result.OutcomeUnknown
                return@withContext Result.Rejected(status)
            }
            // One byte past the 256-byte limit is read, so an oversized reply ends with read = 257
            // and is not taken as success.
            val bytes = ByteArray(257)
            var read = 0
            connection.inputStream.use { input ->
                while (read < bytes.size) {
                    val count = input.read(bytes, read, bytes.size - read)
                    if (count < 0) break
                    read += count
                }
            }
            val response = String(bytes.copyOf(read), Charsets.UTF_8)
            if (read <= 256 && JSONObject(response).optBoolean("ok", false)) Result.Sent else Result.OutcomeUnknown
        } catch (exception: Exception) {
            // Timeouts, I/O errors and reply JSON that fails to parse all end here.
            Result.OutcomeUnknown
        } finally {
            connection?.disconnect()
        }
    }
}
