/*
 * Five operating modes, each with the Chinese label AcState.summary shows.
 */
package com.elnolin.esp32robot

enum class AcMode(val zh: String) { AUTO("自动"), COOL("制冷"), DRY("除湿"), FAN("送风"), HEAT("制热") }
