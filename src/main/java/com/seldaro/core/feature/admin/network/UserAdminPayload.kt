/*
 * Holds one page of users along with paging counts and a flag for whether more pages follow.
 */
package com.seldaro.core.feature.admin.network

import com.seldaro.core.feature.auth.model.SeldaroUser
import kotlinx.serialization.Serializable

/**
 * Any JSON key that is absent decodes to its default here, such as page 1 or limit 20.
 */
@Serializable
data class UserAdminPayload(
    val users:   List<SeldaroUser> = emptyList(),
    val total:   Long   = 0,
    val page:    Int    = 1,
    val limit:   Int    = 20,
    val hasMore: Boolean = false
)
