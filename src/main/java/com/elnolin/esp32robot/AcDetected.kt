package com.elnolin.esp32robot

// ==================== 自动识别 ====================

/** 识别结果：协议 + 从原始帧读出的遥控器当前态。 */
data class AcDetected(val codec: AcCodec, val state: AcState)
