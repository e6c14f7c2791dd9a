/*
 * Lists the serializable kinds of live update, including announcements and event lifecycle stages.
 */
package com.seldaro.core.feature.gathering.model

import kotlinx.serialization.Serializable

@Serializable
enum class LiveUpdateType {
    ANNOUNCEMENT, SCHEDULE_CHANGE, EVENT_STARTING, EVENT_LIVE,
    EVENT_ENDED, PHOTO_MOMENT, CUSTOM
}
