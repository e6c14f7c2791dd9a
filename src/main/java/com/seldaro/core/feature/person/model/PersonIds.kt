package com.seldaro.core.feature.person.model

/**
 * Separator used to join the segments of a composite `_id`.
 */
internal const val PERSON_ID_SEPARATOR = ":"

/**
 * Validates a required `_id` segment: it must not be blank and must not
 * contain the separator.
 */
internal fun requirePersonIdSegment(owner: String, field: String, value: String): String {
    require(value.isNotBlank()) { "$owner._id: '$field' is a required id segment and must not be blank" }
    // Without this check, ("a:b","c") and ("a","b:c") would both join to "a:b:c".
    require(!value.contains(PERSON_ID_SEPARATOR)) { "$owner._id: '$field' must not contain '$PERSON_ID_SEPARATOR'" }
    return value
}

/**
 * Some segments are optional - blank is allowed but an embedded ':' still is not.
 */
internal fun optionalPersonIdSegment(owner: String, field: String, value: String): String {
    // A blank value passes here and leaves an empty segment in the id.
    require(!value.contains(PERSON_ID_SEPARATOR)) { "$owner._id: '$field' must not contain '$PERSON_ID_SEPARATOR'" }
    return value
}
