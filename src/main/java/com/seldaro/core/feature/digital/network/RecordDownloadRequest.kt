/*
 * Serializable request body pairing a delivery id with a business id; neither has a default, so
 * both are required.
 */
package com.seldaro.core.feature.digital.network

import kotlinx.serialization.Serializable

@Serializable
data class RecordDownloadRequest(
    val deliveryId:  String,
    val businessId:  String,
)
