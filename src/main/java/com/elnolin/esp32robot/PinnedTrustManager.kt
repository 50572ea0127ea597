/*
 * Trusts a server only when the SHA-256 of its leaf certificate's encoding equals the pin, and
 * refuses every client certificate.
 */
package com.elnolin.esp32robot

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

internal class PinnedTrustManager(private val pin: ByteArray) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = throw CertificateException("client certificates are not accepted")
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        // Only chain[0] is hashed and compared with MessageDigest.isEqual; an empty chain fails,
        // and the matched certificate must still be within its validity dates.
        if (chain.isEmpty() || !MessageDigest.isEqual(pin, MessageDigest.getInstance("SHA-256").digest(chain[0].encoded))) throw CertificateException("robot certificate fingerprint mismatch")
        chain[0].checkValidity()
    }
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
