/*
 * Keeps the gift path strings as compile-time constants: api is the base prefix, and the rest are
 * shorter segments, each starting with a slash.
 */
package com.seldaro.core.feature.gathering.feature.gift.network

object GiftRoute {
    const val api = "/api/gift"
    const val byGathering = "/gathering"
    const val initiate = "/initiate"
    const val retrieve = "/retrieve"
    const val mine = "/mine"
    const val wallet = "/wallet"
    const val withdrawalList = "/withdrawal/list"
    const val withdrawalRequest = "/withdrawal/request"
    const val payoutAdd = "/payout/add"
    const val payoutList = "/payout/list"
    const val templates = "/templates"
}
