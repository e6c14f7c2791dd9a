package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One page of the event stream, with the job state and whether it has
 * settled or become terminal.
 */
@Serializable
data class EventsPage(
    val events: List<JsonObject> = emptyList(),
    @SerialName("next_after") val nextAfter: Long,
    val state: JobState,
    val settled: Boolean,
) {
    /**
     * Derived only from state and independent of settled, so a page can be settled while its job
     * is not yet terminal.
     */
    val terminal: Boolean = state.terminal

    /** Decodes each raw event into a [TrainerEvent]. */
    fun decoded(): List<TrainerEvent> = events.map(::decodeTrainerEvent)
}
