/*
 * Holds a serializable currency setup reply: a status and message plus counts. Any field missing
 * from the input decodes to an empty string or zero.
 */
package com.seldaro.core.feature.currency.network

import kotlinx.serialization.Serializable

@Serializable
data class CurrencySetupResponse(
    val status: String = "",
    val message: String = "",
    val created: Int = 0,
    val updated: Int = 0,
    val unchanged: Int = 0,
    val skipped: Int = 0,
    val countriesProcessed: Int = 0,
    val templatesLoaded: Int = 0,
)
