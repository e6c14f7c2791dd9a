/*
 * Serializable set of four billing tiers, FREE through ENTERPRISE, encoded by name.
 */
package com.seldaro.compute.feature.billing.model

import kotlinx.serialization.Serializable

@Serializable
enum class BillingTier {
    FREE,
    STARTER,
    PRO,
    ENTERPRISE,
}
