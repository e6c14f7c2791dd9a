/*
 * Serializable record tying a host to a site, an environment and a verification state.
 */
package com.seldaro.core.feature.hosting.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Decoding fills any absent key from these defaults: pending status, CNAME verification and the
 * prod environment.
 */
@Serializable
data class Domain(
    val host: String = "",
    val siteId: String = "",
    val env: String = "prod",
    val status: String = DomainStatus.PENDING,
    val verifyToken: String = "",
    val verifyMethod: String = DomainVerifyMethod.CNAME,
    val isPrimary: Int = 0,
    val isDeleted: Int = 0,
) : BaseDataClass()
