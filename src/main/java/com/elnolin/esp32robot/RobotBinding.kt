/*
 * Holds one robot's connection settings and derives its URLs from ipAddress, which passes through
 * normalizeIpv6Literal and is bracketed as the host of both URLs.
 */
package com.elnolin.esp32robot

data class RobotBinding(
    val username: String,
    val ipAddress: String,
    val streamPort: Int,
    val robotId: String,
    val macAddress: String,
    val authToken: String,
) {
    val ipv6Address: String
        get() = normalizeIpv6Literal(ipAddress)

    // Bracketed IPv6 literal for use in URLs, or empty when no address is set
    private val urlHost: String
        get() = ipv6Address.takeIf { it.isNotBlank() }?.let { "[$it]" }.orEmpty()

    val baseUrl: String
        get() = if (urlHost.isBlank()) "" else "http://$urlHost"

    val streamUrl: String
        get() = if (urlHost.isBlank()) "" else "https://$urlHost:$streamPort/"

    companion object {
        val Empty = RobotBinding(
            username = "玩家1",
            ipAddress = "",
            streamPort = 47182,
            robotId = "ESP32-小车-01",
            macAddress = "",
            authToken = ""
        )
    }
}
