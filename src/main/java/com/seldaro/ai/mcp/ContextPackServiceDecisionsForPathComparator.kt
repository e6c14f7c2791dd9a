package com.seldaro.ai.mcp

import com.seldaro.ai.db.KgEntity

/** Orders entities by most recently updated first. */
private class ContextPackServiceDecisionsForPathComparator : Comparator<KgEntity> {
    /**
     * Arguments are swapped so a larger updatedAt sorts first, giving descending order.
     */
    override fun compare(left: KgEntity, right: KgEntity): Int = right.updatedAt.compareTo(left.updatedAt)
}
