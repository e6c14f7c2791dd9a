/*
 * Serializable request body carrying one record ID together with its business ID.
 */
package com.seldaro.core.feature.appbuild.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteStoreFcmConfigRequest(val id: String, val businessId: String)
