/*
 * Four string constants for business kinds: product, booking, service and hybrid.
 */
package com.seldaro.core.feature.businessType.model

object BusinessKind {
    const val PRODUCT  = "PRODUCT"
    const val BOOKING  = "BOOKING"
    const val SERVICE  = "SERVICE"
    const val HYBRID   = "HYBRID"
}
