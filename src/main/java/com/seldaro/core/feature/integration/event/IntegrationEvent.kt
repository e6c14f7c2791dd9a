/*
 * Holds the integration API path prefix and a string name for each integration operation, covering
 * CRUD, sync jobs and OAuth.
 */
package com.seldaro.core.feature.integration.event

object IntegrationEvent {
    /**
     * The prefix ends with a slash, so appended segments need none.
     */
    const val api = "/api/integration/"
    const val CREATE = "CREATE"
    const val RETRIEVE = "RETRIEVE"
    const val UPDATE = "UPDATE"
    const val DELETE = "DELETE"
    const val TEST_CONNECTION = "TEST_CONNECTION"
    const val TRIGGER_SYNC = "TRIGGER_SYNC"
    const val GET_SYNC_JOBS = "GET_SYNC_JOBS"
    const val CANCEL_SYNC = "CANCEL_SYNC"
    const val GET_OAUTH_URL = "GET_OAUTH_URL"
    const val COMPLETE_OAUTH = "COMPLETE_OAUTH"
}
