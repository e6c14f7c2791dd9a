/*
 * Constant URL path segments for the invitation endpoints, declared as compile-time constants so
 * they can be used in annotations.
 */
package com.seldaro.core.feature.gathering.network

object InvitationRoute {
    const val api = "/api/invitation"
    const val create = "/create"
    const val bulkCreate = "/bulk-create"
    const val send = "/send"
    const val byCode = "/code"
    const val byGathering = "/gathering"
}
