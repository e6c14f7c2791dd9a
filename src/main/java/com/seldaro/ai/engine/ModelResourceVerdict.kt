package com.seldaro.ai.engine

/** Install-time disk/RAM verdict. */
data class ModelResourceVerdict(
    /**
     * Non-null means the install must be refused with this reason (disk
     * insufficient).
     */
    val refusal: String? = null,
    /**
     * Non-null means the device is below the model's RAM recommendation. The
     * install may proceed.
     */
    val warning: String? = null,
)
