/*
 * Pairs a status and a message with an optional payload holding a page of users.
 */
package com.seldaro.core.feature.admin.network

import kotlinx.serialization.Serializable

/**
 * The payload decodes as null when its key is absent.
 */
@Serializable
data class UserAdminResponse(
    val status:  String           = "",
    val message: String           = "",
    val payload: UserAdminPayload? = null
)
