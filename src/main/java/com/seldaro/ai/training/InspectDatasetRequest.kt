package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Request to inspect a dataset. Optional fields default to null. */
@Serializable
data class InspectDatasetRequest(
    val dataset: JsonObject,
    val format: String,
    @SerialName("base_model") val baseModel: JsonObject? = null,
    @SerialName("max_seq_len") val maxSeqLen: Int? = null,
    @SerialName("chat_template") val chatTemplate: JsonObject? = null,
)
