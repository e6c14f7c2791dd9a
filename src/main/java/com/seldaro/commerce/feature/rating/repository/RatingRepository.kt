/*
 * Holds the rating list, the rating summary, a new-rating draft and an edit-rating draft as four
 * separate state flows that callers observe read-only. Code in the same module pushes values
 * through the emit methods, findById searches the current list, and clear resets all four flows to
 * their defaults.
 */
package com.seldaro.commerce.feature.rating.repository

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.rating.model.Rating
import com.seldaro.core.feature.rating.model.RatingSummary

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Repository layer for the Rating feature.
 *
 * Holds the rating state as [StateFlow]s. Use [shared] to get the Koin-provided instance.
 */
class RatingRepository {

    companion object {

        /**
         * Resolved from SeldaroKoin on every call rather than cached here.
         */
        fun shared(): RatingRepository =
            SeldaroKoin.get()
    }

    private val _allRatingsState = MutableStateFlow<List<Rating>>(ArrayList())
    /**
     * Exposes the mutable flow under its read-only type, so outside callers can observe it but not
     * set it.
     */
    val allRatings: StateFlow<List<Rating>> get() = _allRatingsState

    private val _ratingSummaryState = MutableStateFlow(RatingSummary())
    val ratingSummary: StateFlow<RatingSummary> get() = _ratingSummaryState

    private val _newRatingState = MutableStateFlow(Rating())
    val newRating: StateFlow<Rating> get() = _newRatingState

    private val _editRatingState = MutableStateFlow(Rating())
    val editRating: StateFlow<Rating> get() = _editRatingState

    internal suspend fun emitAllRatings(value: List<Rating>) {
        _allRatingsState.emit(value)
    }

    internal suspend fun emitRatingSummary(value: RatingSummary) {
        _ratingSummaryState.emit(value)
    }

    internal suspend fun emitNewRating(value: Rating) {
        _newRatingState.emit(value)
    }

    internal suspend fun emitEditRating(value: Rating) {
        _editRatingState.emit(value)
    }

    fun findById(id: String): Rating? {
        // An empty id returns null without scanning, so a rating whose id is empty is never found.
        if (id.isEmpty()) return null
        // Returns the first match in the current snapshot, or null when none matches.
        return _allRatingsState.value.find { it.id == id }
    }

    fun clear() {
        // Assigns value directly instead of emitting, so clear needs no coroutine.
        _allRatingsState.value = ArrayList()
        _ratingSummaryState.value = RatingSummary()
        _newRatingState.value = Rating()
        _editRatingState.value = Rating()
    }
}
