package com.seldaro.core.network

import kotlinx.serialization.Serializable

/** Request body of the form `{ "id": "..." }`. */
@Serializable
data class IdRequest(val id: String)
