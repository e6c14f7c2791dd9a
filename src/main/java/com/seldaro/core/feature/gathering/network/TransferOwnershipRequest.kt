package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

/** Transfer gathering ownership to another user; the caller takes the role in [demoteSelfTo]. */
@Serializable
data class TransferOwnershipRequest(
    val gatheringId: String,
    val toUserId: String,
    val demoteSelfTo: String = "ADMIN",
)
