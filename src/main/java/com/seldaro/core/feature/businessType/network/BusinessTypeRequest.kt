/*
 * Holds the ids for a business type query and is serialized with kotlinx.serialization; both ids
 * default to empty strings, so a caller can set just one of them.
 */
package com.seldaro.core.feature.businessType.network

import kotlinx.serialization.Serializable

@Serializable
data class BusinessTypeRequest(
    /** Misnomer: the server filters this as `masterBusinessId`. */
    @Deprecated("Misnomer: the server filters this as masterBusinessId. Use masterBusinessId.", ReplaceWith("masterBusinessId"))
    val businessId: String = "",
    val masterBusinessId: String = ""
)
