package com.seldaro.core.feature.workforce.model

/** Separates the parts of a compound membership id. */
const val MEMBERSHIP_ID_SEPARATOR = ":"

/** Separates a satellite's parent aggregate id from its child key in a satellite id. */
const val SATELLITE_ID_SEPARATOR = "|"

/**
 * Validates an id segment: non-blank and free of [separator]. Returns the value for builder chaining.
 */
fun requireWorkforceIdSegment(owner: String, field: String, value: String, separator: String): String {
    // isNotBlank also rejects whitespace-only values such as "  ".
    require(value.isNotBlank()) {
        "$owner._id: '$field' is a required id segment and must not be blank"
    }
    // A segment holding the separator makes joined ids ambiguous: "a:b" joined with "c" reads like
    // "a" joined with "b:c".
    require(!value.contains(separator)) {
        "$owner._id: '$field' must not contain '$separator'"
    }
    return value
}

/** Separator guard only — a blank value is allowed. */
fun optionalWorkforceIdSegment(owner: String, field: String, value: String, separator: String): String {
    require(!value.contains(separator)) {
        "$owner._id: '$field' must not contain '$separator'"
    }
    return value
}
