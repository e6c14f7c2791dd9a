/*
 * Fixed set of email categories, serialized by constant name.
 */
package com.seldaro.core.feature.email.model

import kotlinx.serialization.Serializable

@Serializable
enum class EmailMarketingCategory {
    WELCOME,
    ORDER_CONFIRMATION,
    SHIPPING,
    MARKETING,
    TRANSACTIONAL
}
