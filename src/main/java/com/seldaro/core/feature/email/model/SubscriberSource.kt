/*
 * Serializable set of five origins a subscriber can come from.
 */
package com.seldaro.core.feature.email.model

import kotlinx.serialization.Serializable

@Serializable
enum class SubscriberSource {
    MANUAL,
    IMPORT,
    SIGNUP_FORM,
    CHECKOUT,
    API
}
