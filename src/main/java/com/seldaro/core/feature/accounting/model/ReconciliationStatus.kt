/*
 * Lists reconciliation states, each carrying a code string equal to its constant name.
 */
package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.Serializable

@Serializable
enum class ReconciliationStatus ( val code: String) {
    IN_PROGRESS ( "IN_PROGRESS" ),
    COMPLETED ( "COMPLETED" ),
    DISCREPANCY ( "DISCREPANCY" );
}
