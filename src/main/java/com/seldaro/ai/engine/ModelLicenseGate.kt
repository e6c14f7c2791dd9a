package com.seldaro.ai.engine

import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.ai.ModelLicense

/**
 * A catalog entry paired with the license the user is asked to accept.
 */
data class ModelLicenseGate(
    val entry: ModelCatalogEntry,
    val license: ModelLicense,
    val rememberable: Boolean
)
