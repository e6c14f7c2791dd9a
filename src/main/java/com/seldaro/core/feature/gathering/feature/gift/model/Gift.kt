/*
 * Holds one gift record as a serializable data class in which every field has a default, so
 * decoding fills in any field the input leaves out.
 */
package com.seldaro.core.feature.gathering.feature.gift.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Nothing here links netAmount to grossAmount or gatewayFee, and status, recipient and currency
 * are plain strings that start as INITIATED, COUPLE and INR.
 */
@Serializable
data class Gift(
    val gatheringId: String = "",
    val senderUserId: String = "",
    val senderName: String = "",
    val isAnonymous: Boolean = false,
    val recipient: String = "COUPLE",
    val grossAmount: Long = 0,
    val gatewayFee: Long = 0,
    val netAmount: Long = 0,
    val currency: String = "INR",
    val gateway: String = "",
    val gatewayOrderId: String = "",
    val gatewayPaymentId: String = "",
    val status: String = "INITIATED",
    val cardTemplateId: String = "",
    val message: String = "",
    val refundedAmount: Long = 0,
    val isDeleted: Int = 0
) : BaseDataClass()
