/*
 * Value type holding IPv6 and IPv4 address strings, a port and ts.
 */
package com.elnolin.esp32robot

data class BackendServer(val ipv6: String, val ipv4: String, val port: Int, val ts: Long)
