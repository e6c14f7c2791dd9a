/*
 * Follows the same pattern for feature flags: a holder that cannot be instantiated, with one API
 * path and the flag event names as compile-time constants.
 */
package com.seldaro.core.feature.experiment.event

class FeatureFlagEvent private constructor() {

    companion object {

       const  val api = "/api/feature-flag/"

        const  val create = "CREATE_FEATURE_FLAG"

        const val update = "UPDATE_FEATURE_FLAG"

        const  val delete = "DELETE_FEATURE_FLAG"

        const val evaluate = "EVALUATE_FEATURE_FLAG"

        const val retrieve = "RETRIEVE_FEATURE_FLAG"
    }
}
