/*
 * Serializable envelope of status, message and event strings; the EwayBillResponse payload may be
 * absent from the data, and then decodes as null.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.EwayBillResponse
import kotlinx.serialization.Serializable

@Serializable
data class EwayBillResponseWrapper(
    val status: String,
    val message: String,
    val event: String,
    val payload: EwayBillResponse? = null
)
