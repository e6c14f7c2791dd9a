/*
 * Kotlinx-serializable request body that ties a user and device to its push-messaging token.
 */
package com.seldaro.core.feature.auth.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateFCMTokenRequest (
    val userId:String,
    val fcmToken:String,
    val deviceId:String
)
