package com.seldaro.mesh.internal

import kotlinx.serialization.json.Json

/**
 * The mesh-wide JSON instance for control-channel payloads and socket envelopes. Unknown keys from
 * the other side are ignored; fields missing from a payload take their model defaults.
 */
@PublishedApi
internal val meshJson: Json = Json { ignoreUnknownKeys = true }
