package com.elnolin.esp32robot

/** 记下最近一次灌入的 AC 配置及其时刻。 */
class AcApplyMemo {
    var ac: RobotAcSync? = null   // 灌入时的 AC 配置
    /**
     * Stays 0 and ac stays null until something is applied.
     */
    var at = 0L                   // 灌入时刻
}
