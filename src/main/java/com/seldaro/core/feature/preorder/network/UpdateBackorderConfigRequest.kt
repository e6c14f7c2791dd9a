/*
 * Serializable request body that updates one backorder configuration, selected by configId.
 */
package com.seldaro.core.feature.preorder.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts payloads that omit any field.
 */
@Serializable
data class UpdateBackorderConfigRequest(
    val configId: String = "",
    val isEnabled: Boolean? = null,
    val maxBackorderQty: Int? = null,
    val estimatedRestockDate: String? = null,
    val notifyOnRestock: Boolean? = null,
)
