/*
 * Holds four pieces of review state in StateFlows: the full review list, a summary, a review being
 * composed and a review being edited. Writes go through internal suspend emit methods, while
 * callers read through read-only StateFlow views. clear resets all four flows to their defaults.
 * The shared instance is resolved through SeldaroKoin.
 */
package com.seldaro.commerce.feature.review.repository

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.review.model.ProductReview
import com.seldaro.core.feature.review.model.ReviewSummary

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ProductReviewRepository {
    private val _allReviewsState = MutableStateFlow<List<ProductReview>>(mutableListOf())
    val allReviews: StateFlow<List<ProductReview>>
        get() = _allReviewsState

    private val _reviewSummaryState = MutableStateFlow(ReviewSummary())
    val reviewSummary: StateFlow<ReviewSummary>
        get() = _reviewSummaryState

    private val _newReviewState = MutableStateFlow(ProductReview())
    val newReview: StateFlow<ProductReview>
        get() = _newReviewState

    private val _editReviewState = MutableStateFlow(ProductReview())
    val editReview: StateFlow<ProductReview>
        get() = _editReviewState

    /**
     * An empty id returns null without scanning the list. If ids are duplicated, the first match
     * in list order is returned.
     */
    fun findById(id: String): ProductReview? {
        if (id.isEmpty()) return null
        return _allReviewsState.value.find { it.id == id }
    }

    /**
     * Emitting to a MutableStateFlow does not suspend. A value equal to the current one is
     * conflated, so collectors see no new emission.
     */
    internal suspend fun emitAllReviews(value: List<ProductReview>) {
        _allReviewsState.emit(value)
    }

    internal suspend fun emitReviewSummary(value: ReviewSummary) {
        _reviewSummaryState.emit(value)
    }

    internal suspend fun emitNewReview(value: ProductReview) {
        _newReviewState.emit(value)
    }

    internal suspend fun emitEditReview(value: ProductReview) {
        _editReviewState.emit(value)
    }

    /**
     * Values are assigned directly, so this can be called from code that cannot suspend.
     */
    fun clear() {
        _allReviewsState.value = mutableListOf()
        _reviewSummaryState.value = ReviewSummary()
        _newReviewState.value = ProductReview()
        _editReviewState.value = ProductReview()
    }

    companion object {
        fun shared(): ProductReviewRepository {
            return SeldaroKoin.get<ProductReviewRepository>()
        }
    }
}
