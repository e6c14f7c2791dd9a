/*
 * Carries one payment identifier, serialized under the JSON key id.
 */
package com.seldaro.core.feature.payment.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FindPaymentRequest(@SerialName("id") val _id: String = "")
