/*
 * Typed catalog-mutation failures returned inside Result.failure, each with a user-facing message;
 * since the class is sealed, a when over them can be exhaustive.
 */
package com.seldaro.ai.admin

sealed class GatewayCatalogException(message: String) : Exception(message) {
    class NotSignedIn : GatewayCatalogException("Sign in with a platform-admin account to manage the model catalog.")
    class RequiresPlatformAdmin : GatewayCatalogException("This action requires a platform admin role.")
    class Rejected(detail: String) : GatewayCatalogException(detail)
    class UnknownModel(modelId: String) : GatewayCatalogException("No catalog entry for '$modelId' — refresh the list.")
    /**
     * Covers timeouts, thrown exceptions, unlisted HTTP statuses and a 200 response without a
     * model payload.
     */
    class Transport(detail: String) : GatewayCatalogException(detail)
}
