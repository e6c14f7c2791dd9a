package com.seldaro.ai.agent

/** How many entries a load kept and how many it dropped. */
data class LoadResult(val loaded: Int, val dropped: Int)
