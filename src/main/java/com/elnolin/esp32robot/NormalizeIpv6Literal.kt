package com.elnolin.esp32robot

/**
 * 去掉空白与 URL 里的方括号，统一小写："[FE80::1]" -> "fe80::1"；空串仍为空串。
 */
fun normalizeIpv6Literal(value: String): String =
    value.trim().removePrefix("[").removeSuffix("]").trim().lowercase()
