/*
 * Bundles optional string filters with page and limit into one kotlinx-serializable request.
 */
package com.seldaro.core.feature.admin.network

import kotlinx.serialization.Serializable

/**
 * Unset filters default to null; paging defaults to page 1, limit 20.
 */
@Serializable
data class RetrieveUserAdminRequest(
    val id: String? = null,
    val search: String? = null,
    val status: String? = null,
    val verificationStatus: String? = null,
    val role: String? = null,
    val page: Int = 1,
    val limit: Int = 20
)
