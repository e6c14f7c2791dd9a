package com.seldaro.core.feature.compliance.model

import kotlinx.serialization.Serializable

/**
 * Category of data-collection activity that a user can grant or revoke
 * consent for.
 */
@Serializable
enum class ConsentType(val value: String) {
    /** Marketing communications, promotional content. */
    MARKETING("MARKETING"),

    /** Behavioural analytics / product metrics. */
    ANALYTICS("ANALYTICS"),

    /** Data sharing with third parties. */
    THIRD_PARTY("THIRD_PARTY"),

    /** Cookies and similar tracking technologies. */
    COOKIES("COOKIES"),

    /** Strictly necessary processing. */
    NECESSARY("NECESSARY"),

    /** Crash and error reporting. */
    CRASH_REPORTING("CRASH_REPORTING"),

    /** Payment / billing data processing. */
    PAYMENTS("PAYMENTS"),

    /** Personalisation based on user behaviour. */
    PERSONALIZATION("PERSONALIZATION")
}
