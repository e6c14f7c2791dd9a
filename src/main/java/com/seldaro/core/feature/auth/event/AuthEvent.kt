/*
 * Holds string constants in a companion object: a collection name, an API path prefix, and event
 * identifiers whose values match their own names.
 */
package com.seldaro.core.feature.auth.event

/**
 * The private constructor means nothing creates instances, so callers read the constants through
 * the class name, for example AuthEvent.LOGIN_EMAIL.
 */
class AuthEvent private constructor() {
    companion object {
        // Collection name for user data
        const val collectionName = "User"

        // API endpoint for authentication-related operations
        const val api = "/api/auth/"

        // Event constants for user authentication operations
        const val LOGIN_EMAIL = "LOGIN_EMAIL"
        /**
         * Being const val, these values are copied into calling code when it compiles, so changing
         * one means recompiling its users.
         */
        const val REGISTER = "REGISTER"
        const val AUTHENTICATE = "AUTHENTICATE"
        const val AUTHENTICATE_USER = "AUTHENTICATE_USER"
        const val VERIFY_USER = "VERIFY_USER"
        const val CHECK_ACCOUNT = "CHECK_ACCOUNT"
        const val VERIFY_PASSWORD = "VERIFY_PASSWORD"
        const val SET_PASSWORD = "SET_PASSWORD"
        const val FACEBOOK_AUTH = "FACEBOOK_AUTH"
        const val REFRESH_TOKEN = "REFRESH_TOKEN"
        /**
         * This is a plain String that happens to match the Permission.ADMIN_ALL entry's name;
         * nothing here links the two.
         */
        const val ADMIN_ALL = "ADMIN_ALL"
        const val LOGOUT = "LOGOUT"
        const val UPDATE_PROFILE = "UPDATE_PROFILE"
        const val UPDATE_FCM_TOKEN = "UPDATE_FCM_TOKEN"
        const val RETRIEVE_ALL_LANGUAGE = "RETRIEVE_ALL_LANGUAGE"
        const val SWITCH_PROFILE = "SWITCH_PROFILE"
        const val LINK = "LINK"
        const val UNLINK = "UNLINK"
        const val NAVIGATION_CONTEXT = "NAVIGATION_CONTEXT"
        const val COUNT = "COUNT"
        const val GET_USER = "GET_USER"
    }
}
