/*
 * Holds a rating API path and rating action names as compile-time string constants.
 */
package com.seldaro.core.feature.rating.event

/**
 * The private constructor stops instances, so callers read the values through the companion, such
 * as RatingEvent.create.
 */
class RatingEvent private constructor() {

    companion object {
        const val api = "/api/rating/"

        const val create = "CREATE_RATING"
        const val update = "UPDATE_RATING"
        const val delete = "DELETE_RATING"
        const val retrieve = "RETRIEVE_RATING"
        const val getSummary = "GET_RATING_SUMMARY"
    }
}
