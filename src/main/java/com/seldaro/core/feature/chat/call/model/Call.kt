/*
 * Serializable call record in which every field has a default, so a Call can be built, or decoded
 * by kotlinx.serialization, with only some values given.
 */
package com.seldaro.core.feature.chat.call.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class Call(
  val conversationId: String = "",
  val callerId: String = "",
  val receiverIds: String="",
  val callType: CallType = CallType.AUDIO,
  val status: CallStatus = CallStatus.INITIATED,
  val startTime: String = "",
  val endTime: String = "",
  val duration: Long = 0L,
  val isDeleted: Int = 0,
  val appId: String = "",
): BaseDataClass()
