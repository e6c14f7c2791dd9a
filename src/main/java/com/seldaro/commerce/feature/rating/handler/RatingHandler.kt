/*
 * Forwards rating state flows and lookup by id to the repository fetched once at construction,
 * keeping no state of its own.
 */
package com.seldaro.commerce.feature.rating.handler

import com.seldaro.commerce.feature.rating.repository.RatingRepository
import com.seldaro.core.feature.rating.model.Rating
import com.seldaro.core.feature.rating.model.RatingSummary
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

class RatingHandler {
    companion object {
        /**
         * Each call asks the global Koin container, so whether instances are shared depends on
         * that registration.
         */
        fun shared(): RatingHandler = KoinPlatform.getKoin().get()
    }

    private val repository = RatingRepository.shared()

    val allRatings: StateFlow<List<Rating>> get() = repository.allRatings
    val ratingSummary: StateFlow<RatingSummary> get() = repository.ratingSummary
    fun findById(id: String): Rating? = repository.findById(id)

}
