/*
 * Sorts sub-agent child sessions so the least recently used come first.
 */
package com.seldaro.ai.agent

/**
 * Orders child sessions by [SubAgentRunner.ChildSession.lastUsedMs] ascending.
 */
private class ChildSessionByLastUsedComparator : Comparator<SubAgentRunner.ChildSession> {
    /**
     * Equal timestamps give zero, so a stable sort keeps tied sessions in their existing order.
     */
    override fun compare(
        first: SubAgentRunner.ChildSession,
        second: SubAgentRunner.ChildSession,
    ): Int = compareValues(first.lastUsedMs, second.lastUsedMs)
}
