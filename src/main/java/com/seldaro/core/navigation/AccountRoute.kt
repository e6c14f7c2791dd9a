/*
 * Defines the account area's navigation destinations as serializable singleton objects under one
 * sealed interface, so a `when` over `AccountRoute` can cover every case without an `else` branch.
 */
package com.seldaro.core.navigation

import kotlinx.serialization.Serializable

@Serializable
sealed interface AccountRoute : TypeSafeRoute {
    @Serializable
    data object Root : AccountRoute

    @Serializable
    data object Home : AccountRoute

    @Serializable
    data object Address : AccountRoute

    @Serializable
    data object CreateAddress : AccountRoute

    /**
     * `UpdateAddress` has no fields, so this route does not say which address is being edited.
     */
    @Serializable
    data object UpdateAddress : AccountRoute

    @Serializable
    data object SelectLanguage : AccountRoute

    @Serializable
    data object Update : AccountRoute

    @Serializable
    data object Delete : AccountRoute

    @Serializable
    data object Select : AccountRoute
}
