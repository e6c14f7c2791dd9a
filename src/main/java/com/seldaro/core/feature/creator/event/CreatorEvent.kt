/*
 * Holds constant strings for creator features: one API path prefix ending in a slash and six
 * uppercase operation keys.
 */
package com.seldaro.core.feature.creator.event

object CreatorEvent {
    const val api = "/api/creator/"
    const val upsert = "UPSERT_CREATOR"
    const val me = "GET_MY_CREATOR"
    const val get = "GET_CREATOR"
    const val list = "LIST_CREATORS"
    const val handleAvailable = "CREATOR_HANDLE_AVAILABLE"
    const val withdraw = "WITHDRAW_CREATOR"
}
