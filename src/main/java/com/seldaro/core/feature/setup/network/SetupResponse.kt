/*
 * Holds the decoded body of a setup reply: a status and message, an optional nested currency
 * object, and several sections carried as plain strings rather than parsed structures.
 */
package com.seldaro.core.feature.setup.network

import com.seldaro.core.feature.currency.network.CurrencySetupResponse
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional: an absent
 * key becomes an empty string, or null for currency, instead of failing the decode.
 */
@Serializable
data class SetupResponse(
    @SerialName("status") val status: String = "",
    @SerialName("message") val message: String = "",
    @SerialName("currency") val currency: CurrencySetupResponse? = null,
    @SerialName("businessTypes") val businessTypes: String = "",
    @SerialName("masterBusinesses") val masterBusinesses: String = "",
    @SerialName("jobRoles") val jobRoles: String = "",
    @SerialName("platforms") val platforms: String = "",
    @SerialName("vocabulary") val vocabulary: String = "",
    @SerialName("membership") val membership: String = "",
    @SerialName("timestampRepair") val timestampRepair: String = "",
)
