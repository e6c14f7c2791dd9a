/*
 * Holds compile-time string constants for review requests: a base API path and action names for
 * writing, voting, reading and moderating reviews.
 */
package com.seldaro.core.feature.review.event

/**
 * The private constructor means no instances can be created, so the companion constants are the
 * only usable members.
 */
class ProductReviewEvent private constructor() {

    companion object {
        const val api = "/api/review/"

        const val create = "CREATE_REVIEW"
        const val update = "UPDATE_REVIEW"
        const val delete = "DELETE_REVIEW"
        const val vote = "VOTE_HELPFUL"

        const val retrieve = "RETRIEVE_REVIEWS"
        const val getSummary = "GET_REVIEW_SUMMARY"

        const val moderate = "MODERATE_REVIEW"
    }

}
