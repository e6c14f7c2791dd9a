/*
 * Declares the app's navigation destinations as a sealed set of kotlinx-serializable routes under
 * TypeSafeRoute. Because the interface is sealed, exhaustive when-expressions over AppCommonRoute
 * must handle every member. Screens without arguments are data objects, giving one instance with a
 * readable toString. Scanner alone is a data class carrying two strings, defaulting to an empty
 * returnRoute and "QR_CODE".
 */
package com.seldaro.core.navigation

import kotlinx.serialization.Serializable

/**
 * App-specific Type-Safe Routes.
 */
@Serializable
sealed interface AppCommonRoute : TypeSafeRoute {

    // --- Wallet Routes ---
    @Serializable
    data object WalletHome : AppCommonRoute

    // --- Order Routes ---
    @Serializable
    data object OrderList : AppCommonRoute

    @Serializable
    data object TransactionList : AppCommonRoute

    // --- Settings Routes ---
    @Serializable
    data object SettingsTheme : AppCommonRoute

    // --- Policy Routes ---
    @Serializable
    data object PolicyList : AppCommonRoute

    @Serializable
    data object PolicyTerms : AppCommonRoute

    @Serializable
    data object PolicyPrivacy : AppCommonRoute

    @Serializable
    data object PolicyRefund : AppCommonRoute

    @Serializable
    data object PolicyShipping : AppCommonRoute

    // --- Support Routes ---
    @Serializable
    data object SupportHelp : AppCommonRoute

    @Serializable
    data object SupportContact : AppCommonRoute

    // --- Other Routes ---
    @Serializable
    data object About : AppCommonRoute

    @Serializable
    data object FavoritesList : AppCommonRoute

    // --- Offer Routes ---
    @Serializable
    data object OfferList : AppCommonRoute

    // --- Notification Routes ---
    @Serializable
    data object NotificationList : AppCommonRoute

    // --- Scanner Routes ---
    @Serializable
    data class Scanner(
        val returnRoute: String = "",
        val scannerType: String = "QR_CODE"
    ) : AppCommonRoute
}
