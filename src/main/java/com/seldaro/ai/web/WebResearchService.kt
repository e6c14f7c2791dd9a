package com.seldaro.ai.web

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * JsonNull's content is the text "null", so it is mapped to Kotlin null here.
 */
private fun JsonPrimitive.contentOrNullSafe(): String? = if (this is JsonNull) null else content
