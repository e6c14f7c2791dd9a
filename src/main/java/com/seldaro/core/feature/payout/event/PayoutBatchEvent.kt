/*
 * Payout batches get their own create, retrieve, update and delete event names and API path prefix
 * as `const` strings.
 */
package com.seldaro.core.feature.payout.event

/**
 * This type cannot be instantiated; callers read constants such as PayoutBatchEvent.create.
 */
class PayoutBatchEvent private constructor() {
    companion object {
        const val create = "CREATE_PAYOUT_BATCH"

        const val retrieve = "RETRIEVE_PAYOUT_BATCH"

        const val update = "UPDATE_PAYOUT_BATCH"

        const val delete = "DELETE_PAYOUT_BATCH"

        const val api = "/api/payout/batch/"
    }
}
