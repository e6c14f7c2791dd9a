/*
 * Holds constant path strings for the feed API: a base path plus separate segments for posting,
 * listing by context, reacting, commenting, listing comments and deleting.
 */
package com.seldaro.core.feature.gathering.network

object FeedRoute {
    const val api = "/api/feed"
    const val post = "/post"
    const val byContext = "/context"
    const val react = "/react"
    const val comment = "/comment"
    const val comments = "/comments"
    const val delete = "/delete"
}
