/*
 * Holds one model record decoded with kotlinx.serialization; only id is required, and every other
 * field takes its default when its key is absent.
 */
package com.seldaro.ai.training.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the JSON keys object, owned_by and size_bytes onto these property names, and
 * objectType falls back to "model".
 */
@Serializable
data class RemoteModel(
    val id: String,
    @SerialName("object") val objectType: String = "model",
    val name: String? = null,
    @SerialName("owned_by") val ownedBy: String? = null,
    val created: Long? = null,
    @SerialName("size_bytes") val sizeBytes: Long? = null,
    val loaded: Boolean? = null,
    val kind: String? = null,
    val origin: String? = null,
    val arch: String? = null,
    val quant: String? = null,
    val ctx: Long? = null,
    val status: String? = null,
    val verification: String? = null,
)
