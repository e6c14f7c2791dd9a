/*
 * Lists the three budget states, each with a code string equal to its constant name.
 */
package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.Serializable

@Serializable
enum class BudgetStatus(val code: String) {
    DRAFT("DRAFT"),
    ACTIVE("ACTIVE"),
    ARCHIVED("ARCHIVED");
}
