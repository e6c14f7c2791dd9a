/*
 * Defines string identifiers for compliance actions on data exports, data deletions and consent,
 * plus a base API path; the private constructor keeps outside code from creating an instance.
 */
package com.seldaro.core.feature.compliance.event

/**
 * Events handled by the Compliance feature.
 */
class ComplianceEvent private constructor() {
    /**
     * Each const is inlined at compile time, so changing a value requires recompiling every module
     * that reads it.
     */
    companion object {
        const val createExport = "CREATE_DATA_EXPORT"
        const val retrieveExport = "RETRIEVE_DATA_EXPORT"
        const val downloadExport = "DOWNLOAD_DATA_EXPORT"
        const val createDeletion = "CREATE_DATA_DELETION"
        const val cancelDeletion = "CANCEL_DATA_DELETION"
        const val retrieveDeletion = "RETRIEVE_DATA_DELETION"
        const val grantConsent = "GRANT_CONSENT"
        const val revokeConsent = "REVOKE_CONSENT"
        const val retrieveConsent = "RETRIEVE_CONSENT"

        // API Endpoints
        const val api = "/api/compliance/"
    }
}
