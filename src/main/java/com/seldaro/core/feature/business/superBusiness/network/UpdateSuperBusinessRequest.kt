/*
 * A serializable data class of optional fields, each defaulting to null, so callers set only the
 * values they need.
 */
package com.seldaro.core.feature.business.superBusiness.network

import kotlinx.serialization.Serializable

/**
 * With kotlinx Json, fields left at their null default are omitted from output unless
 * encodeDefaults is enabled.
 */
@Serializable
data class UpdateSuperBusinessRequest(
    val id: String? = null,
    val businessNumber: Long? = null,
    val name: String? = null,
    val gstNumber: String? = null,
    val panNumber: String? = null,
    val panVerified: String? = null,
    val gstVerified: String? = null,
    val businessVerified: String? = null,
    val status: String? = null,
    val countryCode: String? = null,
    val isPrimary: Int? = null
)
