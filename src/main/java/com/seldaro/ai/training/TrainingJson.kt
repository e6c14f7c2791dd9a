package com.seldaro.ai.training

import kotlinx.serialization.json.Json

/** The Json the training wire types are read and written with. */
val trainingJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
