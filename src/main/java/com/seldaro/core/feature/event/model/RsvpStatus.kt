/*
 * Lists RSVP answers, where each value string matches its constant name, including PENDING.
 */
package com.seldaro.core.feature.event.model

enum class RsvpStatus(
    val value: String,
) {
    YES("YES"),
    MAYBE("MAYBE"),
    NO("NO"),
    PENDING("PENDING"),
}
