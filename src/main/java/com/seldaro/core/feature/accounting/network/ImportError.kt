/*
 * Holds one import failure: row number, account code and error message.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class ImportError(
    val row: Int = 0,
    val accountCode: String = "",
    val error: String = ""
)
