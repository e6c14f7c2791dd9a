/*
 * Defines every failure a marketplace install can raise as one sealed hierarchy, so callers can
 * match each case exhaustively. Each subclass builds its user-facing message from the ids and
 * details passed to its constructor.
 */
package com.seldaro.ai.marketplace

sealed class MarketplaceInstallException(message: String) : Exception(message) {

    class UnsupportedPlatform :
        MarketplaceInstallException("Installing from the marketplace requires the desktop app.")

    class PayloadMissing(templateId: String) :
        MarketplaceInstallException("Template '$templateId' has no payload to install.")

    class PayloadInvalid(templateId: String, detail: String) :
        MarketplaceInstallException("Template '$templateId' payload is invalid: $detail")

    class BuiltinCollision(id: String) :
        MarketplaceInstallException("'$id' is a built-in and cannot be replaced by a marketplace install. Publish under a different id.")

    /**
     * Every id in rogue appears in the message, joined with ", ". An empty list leaves the message
     * ending right after the colon.
     */
    class PackNamespaceViolation(packId: String, rogue: List<String>) :
        MarketplaceInstallException(
            "Pack '$packId' declares tools outside its namespace and was not installed: " +
                rogue.joinToString(", "),
        )

    class WriteFailed(path: String, detail: String) :
        MarketplaceInstallException("Could not write $path: $detail")
}
