/*
 * Wraps one userId string in a class kotlinx.serialization can encode and decode.
 */
package com.seldaro.core.network

import kotlinx.serialization.Serializable

@Serializable
data class UserIdRequest(val userId: String)
