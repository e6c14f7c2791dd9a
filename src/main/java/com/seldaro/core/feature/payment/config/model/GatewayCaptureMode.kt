/*
 * Serializable two-value capture-mode enum; kotlinx.serialization encodes each value by its
 * constant name.
 */
package com.seldaro.core.feature.payment.config.model

import kotlinx.serialization.Serializable

/**
两种捕获模式：
 *   - AUTO：授权成功后立即捕获。
 *   - MANUAL：仅授权不捕获，需手动捕获。
 */
@Serializable
enum class GatewayCaptureMode {
    AUTO,
    MANUAL,
}
