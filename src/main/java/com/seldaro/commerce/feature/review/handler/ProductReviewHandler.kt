/*
 * Read-only facade over the shared ProductReviewRepository: each getter returns the repository's
 * own flows or lookup result, so collectors see the repository's updates directly.
 */
package com.seldaro.commerce.feature.review.handler

import com.seldaro.commerce.feature.review.repository.ProductReviewRepository
import com.seldaro.core.feature.review.model.ProductReview
import com.seldaro.core.feature.review.model.ReviewSummary
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

class ProductReviewHandler {
    private val repository: ProductReviewRepository = ProductReviewRepository.shared()

    fun getAllReviews(): StateFlow<List<ProductReview>> = repository.allReviews

    fun getReviewSummary(): StateFlow<ReviewSummary?> = repository.reviewSummary

    fun findById(id: String): ProductReview? = repository.findById(id)
    companion object {
        // Resolved from the global Koin container, which must already hold a ProductReviewHandler
        // definition.
        fun shared(): ProductReviewHandler = KoinPlatform.getKoin().get()
    }
}
