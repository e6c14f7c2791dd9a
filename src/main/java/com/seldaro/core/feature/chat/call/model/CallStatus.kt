/*
 * Lists the call states, and each constant carries a string value equal to its own name.
 */
package com.seldaro.core.feature.chat.call.model

import kotlinx.serialization.Serializable

@Serializable
enum class CallStatus(val value: String) {
  INITIATED("INITIATED"),
  RINGING("RINGING"),
  ONGOING("ONGOING"),
  ENDED("ENDED"),
  MISSED("MISSED"),
  DECLINED("DECLINED"),
  FAILED("FAILED")
}
