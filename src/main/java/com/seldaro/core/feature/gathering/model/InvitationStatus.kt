/*
 * Serializable invitation states; kotlinx.serialization encodes each by constant name, so renaming
 * one changes its serialized form.
 */
package com.seldaro.core.feature.gathering.model

import kotlinx.serialization.Serializable

@Serializable
enum class InvitationStatus { DRAFT, SENT, VIEWED, RSVP_YES, RSVP_NO, EXPIRED }
