/*
 * A brand with its IR models; title drops zh when it is blank or equals name ignoring case.
 */
package com.elnolin.esp32robot

/** 一个品牌：多个机型 */
data class IrBrand(
    val name: String, val zh: String,
    val models: List<IrModel>,
) {
    val title: String
        get() = if (zh.isBlank() || zh.equals(name, true)) name else "$zh ${name}"
}
