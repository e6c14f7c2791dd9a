/*
 * Holds one event's details, schedule, location, meeting type and guest and RSVP lists as a
 * serializable value extending BaseDataClass.
 */
package com.seldaro.core.feature.event.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.serialization.CsvOrListStringSerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional and fills
 * missing ones with an empty string, the in-person meeting type or zero.
 */
@Serializable
data class Event(
	val title: String = "",
	val description: String = "",
	val organizerUserId: String = "",
	val organizerName: String = "",
	val dateTime: String = "",
	val endDateTime: String = "",
	val timezone: String = "",
	val location: String = "",
	val locationUrl: String = "",
	val meetingType: String = MeetingType.IN_PERSON.value,
	val meetingLink: String = "",
	@Serializable(with = CsvOrListStringSerializer::class)
	val guests: String = "",
	@Serializable(with = CsvOrListStringSerializer::class)
	val rsvpYes: String = "",
	@Serializable(with = CsvOrListStringSerializer::class)
	val rsvpMaybe: String = "",
	@Serializable(with = CsvOrListStringSerializer::class)
	val rsvpNo: String = "",
	val isDeleted: Int = 0
): BaseDataClass()
