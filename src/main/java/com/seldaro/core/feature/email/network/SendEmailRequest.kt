/*
 * Holds a request to send one email, encoded by kotlinx.serialization; only the recipient is
 * required, and every other field has a null or empty default.
 */
package com.seldaro.core.feature.email.network

import kotlinx.serialization.Serializable

/**
 * Default-valued fields are left out of the encoded JSON unless the Json instance enables
 * encodeDefaults.
 */
@Serializable
internal data class SendEmailRequest(
  val to: String,
  val templateName: String? = null,
  val subject: String? = null,
  val htmlBody: String? = null,
  val textBody: String? = null,
  val variables: Map<String, String> = emptyMap(),
  val businessId: String? = null,
  val userId: String? = null
)
