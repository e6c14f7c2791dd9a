/*
 * Serializable enum of gateway owners; renaming a constant changes its serialized form.
 */
package com.seldaro.core.feature.payment.config.model

import kotlinx.serialization.Serializable

/**
 Gateway 归属方：
 *   - PLATFORM：归属平台
 *   - VENDOR：归属商家
 */
@Serializable
enum class GatewayOwnership {
    PLATFORM,
    VENDOR,
}
