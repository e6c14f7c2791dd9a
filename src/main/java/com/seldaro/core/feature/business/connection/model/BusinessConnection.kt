/*
 * Serializable record linking two users and their businesses, with request state flags, type,
 * status and notes, extending BaseDataClass.
 */
package com.seldaro.core.feature.business.connection.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization can decode input that omits any of them, and
 * the Int flags start at 0.
 */
@Serializable
data class BusinessConnection(
    val fromUserId: String = "",
    val toUserId: String = "",
    val fromBusinessId: String = "",
    val toBusinessId: String = "",
    val isAccepted: Int = 0,
    val isSent: Int = 0,
    val isRejected: Int = 0,
    val connectionType: String = "",
    val status: String = "",
    val notes: String = "",
    val isDeleted: Int = 0
) : BaseDataClass()
