/*
 * Groups the feed API base path and the names of its feed actions as compile-time string
 * constants.
 */
package com.seldaro.core.feature.feed.event

object FeedEvent {

    const val api = "/api/feed/"
    const val create = "create"
    const val update = "update"
    const val retrieve = "retrieve"
    const val like = "like"
    const val comment = "comment"
    const val retrieveComments = "retrieveComments"
    const val delete = "delete"
}
