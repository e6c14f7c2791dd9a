/*
 * Holds a base API path and six operation name strings as compile-time constants; the private
 * constructor leaves the companion as the only way to reach them.
 */
package com.seldaro.core.feature.recommendation.event

class RecommendationEvent private constructor() {
    companion object {
        const val api = "/api/recommendation/"
        const val retrieveConfig = "RETRIEVE_CONFIG"
        const val updateConfig = "UPDATE_CONFIG"
        const val getForProduct = "GET_FOR_PRODUCT"
        const val getForUser = "GET_FOR_USER"
        const val getTrending = "GET_TRENDING"
        const val createConfig = "CREATE_CONFIG"
    }
}
