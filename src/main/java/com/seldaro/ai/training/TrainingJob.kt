package com.seldaro.ai.training

/** A dataset id is `ds-` + 12 lowercase hex chars. */
val DATASET_ID_PATTERN = Regex("ds-[0-9a-f]{12}")
