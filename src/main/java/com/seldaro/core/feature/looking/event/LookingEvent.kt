/*
 * Groups an API path prefix and five action-name strings for looking records as compile-time
 * constants.
 */
package com.seldaro.core.feature.looking.event

/**
 * The private constructor means the class is never instantiated.
 */
class LookingEvent private constructor() {

    companion object {
        const val api = "/api/looking/"
        const val create = "CREATE_LOOKING"
        const val update = "UPDATE_LOOKING"
        const val update_IMAGE = "UPDATE_LOOKING_IMAGE"
        const val delete = "DELETE_LOOKING"
        const val retrieve = "RETRIEVE_LOOKING"
    }
}
