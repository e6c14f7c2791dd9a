/*
 * Collects the API path and the event name strings for experiments as compile-time constants; this
 * code only declares them and never sends or handles them.
 */
package com.seldaro.core.feature.experiment.event

/**
 * The private constructor blocks instances, so callers read the values through the companion, as
 * in ExperimentEvent.create.
 */
class ExperimentEvent private constructor() {

    companion object {

        // API endpoint
        const val api = "/api/experiment/"

        const val create = "CREATE_EXPERIMENT"

        const val update = "UPDATE_EXPERIMENT"

        const val delete = "DELETE_EXPERIMENT"

        const val retrieve = "RETRIEVE_EXPERIMENT"

        const val start = "START_EXPERIMENT"

        const val pause = "PAUSE_EXPERIMENT"

        const val complete = "COMPLETE_EXPERIMENT"

        const val recordImpression = "RECORD_IMPRESSION"

        const val recordConversion = "RECORD_CONVERSION"
    }
}
