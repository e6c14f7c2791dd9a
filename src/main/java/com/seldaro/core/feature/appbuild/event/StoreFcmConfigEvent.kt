package com.seldaro.core.feature.appbuild.event

/**
 * Feature-specific event constants for Store-Level FCM Configuration.
 */
object StoreFcmConfigEvent {

    /** Base API path for Store FCM Config operations */
    const val api = "/api/appbuild/fcm-config/"

    /** Save the FCM config */
    const val SAVE = "SAVE"

    /** Retrieve the FCM config */
    const val RETRIEVE = "RETRIEVE"

    /** Delete the FCM config */
    const val DELETE = "DELETE"

    /** Validate an FCM config */
    const val VALIDATE = "VALIDATE"
}
