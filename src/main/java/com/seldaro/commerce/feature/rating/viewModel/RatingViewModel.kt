/*
 * Connects the rating screens to a RatingRepository and the RatingNetwork singleton, and keeps no
 * state of its own: ratings, summary and the new and edit drafts all live in the repository's
 * StateFlows. Setters change a draft by emitting a modified copy from a launched coroutine.
 * Create, update and delete each build a request from the drafts or their arguments, call the
 * network between startLoading and stopLoading, and report success to the callback. On success
 * they patch allRatings locally, then call getSummary to refresh the summary. Both retrieve calls
 * replace allRatings outright, and getUserRatingForBusiness only searches whatever list was loaded
 * last.
 */
package com.seldaro.commerce.feature.rating.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.commerce.feature.alert.handler.AlertHandler
import com.seldaro.commerce.feature.rating.network.RatingNetwork
import com.seldaro.commerce.feature.rating.network.runGetSummary
import com.seldaro.commerce.feature.rating.network.runRetrieve
import com.seldaro.commerce.feature.rating.repository.RatingRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.rating.model.Rating
import com.seldaro.core.feature.rating.model.RatingSummary
import com.seldaro.core.feature.rating.network.CreateRatingRequest
import com.seldaro.core.feature.rating.network.DeleteRatingRequest
import com.seldaro.core.feature.rating.network.GetRatingSummaryRequest
import com.seldaro.core.feature.rating.network.RetrieveRatingRequest
import com.seldaro.core.feature.rating.network.UpdateRatingRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class RatingViewModel : AppViewModel() {

    // Repository resolved from the Koin root scope
    private val repository: RatingRepository = KoinPlatform.getKoin().get()

    /**
     * Observe all ratings.
     */
    val allRatings: StateFlow<List<Rating>>
        get() = repository.allRatings

    /**
     * Observe rating summary.
     */
    val ratingSummary: StateFlow<RatingSummary>
        get() = repository.ratingSummary

    /**
     * Observe new rating being created.
     */
    val newRating: StateFlow<Rating>
        get() = repository.newRating

    /**
     * Observe rating being edited.
     */
    val editRating: StateFlow<Rating>
        get() = repository.editRating

    /**
     * Set the new rating.
     */
    fun setNewRating(rating: Rating) {
        // The emit runs in a launched coroutine, so newRating may still hold the old value right
        // after this function returns.
        scope.launch {
            repository.emitNewRating(rating)
        }
    }

    /**
     * Set the rating being edited.
     */
    fun setEditRating(rating: Rating) {
        scope.launch {
            repository.emitEditRating(rating)
        }
    }

    /**
     * Update the rating value for new rating.
     */
    fun setRatingValue(value: Double) {
        scope.launch {
            // Reads the draft at the moment the coroutine runs and replaces only its rating, so
            // the review and every other field carry over.
            val current = newRating.value
            repository.emitNewRating(current.copy(rating = value))
        }
    }

    /**
     * Update the review text for new rating.
     */
    fun setReviewText(value: String) {
        scope.launch {
            val current = newRating.value
            repository.emitNewRating(current.copy(review = value))
        }
    }

    /**
     * Update the rating value for edit rating.
     */
    fun setEditRatingValue(value: Double) {
        scope.launch {
            val current = editRating.value
            // Unlike the new-rating setters, the copy goes through preserveBase along with the
            // untouched original before it is emitted.
            repository.emitEditRating(
                current.copy(rating = value).preserveBase(current)
            )
        }
    }

    /**
     * Update the review text for edit rating.
     */
    fun setEditReviewText(value: String) {
        scope.launch {
            val current = editRating.value
            repository.emitEditRating(
                current.copy(review = value).preserveBase(current)
            )
        }
    }

    /**
     * Create a new rating.
     */
    fun create(
        businessId: String,
        featureType: String = "",
        featureObjectId: String = "",
        callback: (Boolean) -> Unit = {}
    ) {
        scope.launch {
            // The user id and name are read from AuthHandler when the coroutine runs, and the
            // rating and review come from the newRating draft. Purchases are always sent as
            // unverified. If the caller gives no feature type or object id, empty strings are
            // sent.
            val request = CreateRatingRequest(
                businessId = businessId,
                userId = AuthHandler.shared().userId,
                userName = AuthHandler.shared().userName,
                rating = newRating.value.rating,
                review = newRating.value.review,
                isVerifiedPurchase = false,
                featureType = featureType,
                featureObjectId = featureObjectId
            )

            startLoading()
            RatingNetwork.shared().runCreate(request) { response ->
                stopLoading()
                // Success is judged by the returned payload id, not a status. A null response, a
                // null payload or an empty id all take the failure branch.
                if (response?.payload?.id.isNullOrEmpty()) {
                    callback(false)
                    AlertHandler.shared().showAlert(
                        message = "Something went wrong, please try after some time",
                        title = "Oops!"
                    )
                } else {
                    callback(true)
                    // The else branch is reached only with a non-empty id, so response and payload
                    // are non-null and the !! below cannot throw. The draft is reset to a blank
                    // Rating so the form clears, and the server's copy goes in at index 0. For
                    // example, [A, B] becomes [New, A, B].
                    scope.launch {
                        repository.emitNewRating(Rating())
                        val currentRatings = allRatings.value.toMutableList().apply {
                            add(0, response!!.payload!!)
                        }
                        repository.emitAllRatings(currentRatings)
                        getSummary(businessId)
                    }
                    // callback(true) has already run before the launched list update, so a caller
                    // cannot count on allRatings containing the new rating yet.
                    AlertHandler.shared().showSuccessAlert(
                        message = "Rating submitted successfully",
                        title = "Success!"
                    )
                }
            }
        }
    }

    /**
     * Update an existing rating.
     */
    fun update(callback: (Boolean) -> Unit = {}) {
        scope.launch {
            // The business id sent is the draft's featureObjectId, and every editable field,
            // isDeleted included, is forwarded from the edit draft.
            val request = UpdateRatingRequest(
                id = editRating.value.id,
                businessId = editRating.value.featureObjectId,
                userId = editRating.value.userId,
                userName = editRating.value.userName,
                rating = editRating.value.rating,
                review = editRating.value.review,
                isVerifiedPurchase = editRating.value.isVerifiedPurchase,
                isDeleted = editRating.value.isDeleted
            )

            startLoading()
            RatingNetwork.shared().runUpdate(request = request, onResult = { response ->
                stopLoading()
                if (response?.status != "success") {
                    // Any status other than exactly "success", including a null response, is
                    // treated as failure and the edit draft is left as it was.
                    callback(false)
                    AlertHandler.shared().showAlert(
                        message = "Something went wrong, please try after some time",
                        title = "Oops!"
                    )
                } else {
                    callback(true)
                    scope.launch {
                        // The draft is captured before the reset, so the list gets the locally
                        // edited values, not a server copy. Matching by id keeps the list order,
                        // and nothing changes if the id is not in the list.
                        val updatedRating = editRating.value
                        repository.emitEditRating(Rating())
                        val updatedRatings = allRatings.value.map {
                            if (it.id == updatedRating.id) updatedRating else it
                        }
                        repository.emitAllRatings(updatedRatings)
                        // Uses the same featureObjectId that was sent as businessId in the
                        // request.
                        getSummary(updatedRating.featureObjectId)
                    }
                    AlertHandler.shared().showSuccessAlert(
                        message = "Rating updated successfully",
                        title = "Success!"
                    )
                }
            })
        }
    }

    /**
     * Retrieve ratings for a business.
     */
    fun retrieveForBusiness(
        businessId: String,
        page: Int = 1,
        limit: Int = 20,
        callback: () -> Unit = {}
    ) {
        scope.launch {
            // Defaults to page 1 of 20. Each page replaces the whole list rather than adding to
            // it, so loading page 2 drops page 1.
            val request = RetrieveRatingRequest(
                businessId = businessId,
                page = page,
                limit = limit
            )

            startLoading()
            RatingNetwork.shared().runRetrieve(request) { response ->
                stopLoading()
                scope.launch {
                    if (response?.payload == null) {
                        SeldaroLogger.e("RatingViewModel", "retrieveForBusiness: null response or payload")
                    }
                    // When the response or payload is null, an empty list is emitted, which clears
                    // any ratings already shown. The callback runs in both cases.
                    repository.emitAllRatings(response?.payload ?: arrayListOf())
                    callback()
                }
            }
        }
    }

    /**
     * Retrieve rating from a specific user for a business.
     */
    fun retrieveForUser(
        businessId: String,
        userId: String,
        callback: () -> Unit = {}
    ) {
        scope.launch {
            // No page or limit is passed, so the request's own defaults apply. The result replaces
            // allRatings, overwriting a business list loaded earlier.
            val request = RetrieveRatingRequest(
                businessId = businessId,
                userId = userId
            )

            startLoading()
            RatingNetwork.shared().runRetrieve(request) { response ->
                stopLoading()
                scope.launch {
                    if (response?.payload == null) {
                        SeldaroLogger.e("RatingViewModel", "retrieveForUser: null response or payload")
                    }
                    repository.emitAllRatings(response?.payload ?: arrayListOf())
                    callback()
                }
            }
        }
    }

    /**
     * Get rating summary for a business.
     */
    fun getSummary(businessId: String, callback: () -> Unit = {}) {
        // No loading indicator is shown here, since create, update and delete also call this as a
        // background refresh.
        scope.launch {
            val request = GetRatingSummaryRequest(businessId = businessId)

            RatingNetwork.shared().runGetSummary(request) { response ->
                scope.launch {
                    val payload = response?.payload
                    // On a null payload the previous summary stays in place. The callback still
                    // runs.
                    if (payload != null) {
                        repository.emitRatingSummary(payload)
                    } else {
                        SeldaroLogger.e("RatingViewModel", "getSummary: null response or payload")
                    }
                    callback()
                }
            }
        }
    }

    /**
     * Delete a rating.
     */
    fun delete(id: String, businessId: String, callback: (Boolean) -> Unit = {}) {
        scope.launch {
            val request = DeleteRatingRequest(
                id = id,
                businessId = businessId
            )

            startLoading()
            RatingNetwork.shared().runDelete(request) { response ->
                stopLoading()
                // As with update, only an exact "success" status counts, and the local list is
                // left untouched on failure.
                if (response?.status != "success") {
                    callback(false)
                    AlertHandler.shared().showAlert(
                        message = "Something went wrong, please try after some time",
                        title = "Oops!"
                    )
                } else {
                    callback(true)
                    scope.launch {
                        // Removes every entry with this id from the in-memory list. The summary is
                        // then re-fetched for the businessId the caller passed in.
                        val updatedRatings = allRatings.value.filter { it.id != id }
                        repository.emitAllRatings(updatedRatings)
                        getSummary(businessId)
                    }
                    AlertHandler.shared().showSuccessAlert(
                        message = "Rating deleted successfully",
                        title = "Success!"
                    )
                }
            }
        }
    }

    /**
     * Get a user's non-deleted rating for a business.
     */
    fun getUserRatingForBusiness(businessId: String, userId: String): Rating? {
        // Searches only the list already held in memory, with no network call, so it returns null
        // until a retrieve has filled allRatings. isDeleted == 0 marks a rating that is not
        // deleted.
        return allRatings.value.firstOrNull {
            it.featureObjectId == businessId && it.userId == userId && it.isDeleted == 0
        }
    }
}
