/*
 * Holds a base API path and one event-name string per known-language action, all as compile-time
 * constants.
 */
package com.seldaro.core.feature.knownLanguage.event

/**
 * The private constructor blocks instances, so the constants are read through the class name.
 */
class KnownLanguageEvent private constructor() {
    companion object {
        const val api = "/api/knownLanguage/"

        const val create = "CREATE_KNOWN_LANGUAGE"
        const val retrieve = "RETRIEVE_KNOWN_LANGUAGE"
        const val update = "UPDATE_KNOWN_LANGUAGE"
        const val update_IMAGE = "UPDATE_KNOWN_LANGUAGE_IMAGE"
        const val delete = "DELETE_KNOWN_LANGUAGE"
    }
}
