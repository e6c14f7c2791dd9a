package com.seldaro.core.feature.returnpolicy.event

/**
 * ReturnPolicy Management Feature Events
 * Define all ReturnPolicy-related event strings here
 */
object ReturnPolicyEvent {
    /** Base API path for return policy endpoints on the backend */
    const val api = "/api/return/policy/"

    /**
     * Each value equals its constant name; changing the string, not the name, changes the event
     * identifier.
     */
    const val CREATE =  "CREATE"

    const val RETRIEVE = "RETRIEVE"

    const val UPDATE = "UPDATE"

    const val DELETE = "DELETE"

}
