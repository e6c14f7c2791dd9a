/*
 * Fiscal period states, serialized by constant name, each with an identical string code.
 */
package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.Serializable

@Serializable
enum class FiscalPeriodStatus(val code: String) {
    OPEN("OPEN"),
    LOCKED("LOCKED"),
    CLOSED("CLOSED")
}
