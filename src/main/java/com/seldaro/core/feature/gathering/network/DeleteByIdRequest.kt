/*
 * Serializable payload with one required id string, with no field naming what kind of record it
 * identifies.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
internal data class DeleteByIdRequest(val id: String)
