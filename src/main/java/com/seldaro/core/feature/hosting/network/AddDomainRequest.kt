/*
 * Serializable host-adding request; env defaults to prod, verifyMethod to cname.
 */
package com.seldaro.core.feature.hosting.network

import kotlinx.serialization.Serializable

@Serializable
data class AddDomainRequest(
    val host: String,
    val env: String = "prod",
    val verifyMethod: String = "cname",
)
