/*
 * Declares the authentication navigation destinations as one sealed set of kotlinx-serializable
 * route types, so `when` checks over them are exhaustive and each destination with its arguments
 * can be serialized. Objects carry no arguments, while data classes carry string arguments.
 */
package com.seldaro.core.navigation

import kotlinx.serialization.Serializable

sealed interface AuthRoute : TypeSafeRoute {
    @Serializable data object Welcome : AuthRoute

    @Serializable data object Register : AuthRoute

    /**
     * Both fields have defaults, so `Success()` can be built with no arguments.
     */
    @Serializable data class Success(
        val message: String = "Success!",
        val nextRoute: String = ""
    ) : AuthRoute

    @Serializable data class Select(
        val entityType: String = "",
        val selectedId: String = ""
    ) : AuthRoute

    @Serializable data class CreateUpdate(
        val id: String = ""
    ) : AuthRoute

    @Serializable data class Profile(
        val userId: String = ""
    ) : AuthRoute

    @Serializable data class Address(
        val addressId: String = ""
    ) : AuthRoute

    /**
     * `id` has no default, so a `Details` route cannot be built without it.
     */
    @Serializable data class Details(
        val id: String
    ) : AuthRoute

    @Serializable data object List : AuthRoute

    /**
     * Only `entityType` has a default, so callers must always pass `entityId`.
     */
    @Serializable data class Delete(
        val entityId: String,
        val entityType: String = ""
    ) : AuthRoute

    @Serializable data object Splash : AuthRoute

    /**
     * Both contact fields default, so a caller can set either one alone.
     */
    @Serializable data class SendOtp(
        val mobile: String = "",
        val email: String =""
    ) : AuthRoute

    @Serializable data class VerifyOtp(
        val mobile: String = "",
        val email: String ="",
        val otp: String = ""
    ) : AuthRoute


    @Serializable data object SetMpin : AuthRoute

    @Serializable data object VerifyMpin : AuthRoute

    @Serializable data object ForgotPassword : AuthRoute
    @Serializable data object PostSplash : AuthRoute
    @Serializable data object Login : AuthRoute
}
