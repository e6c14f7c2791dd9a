/*
 * Orders session tasks by createdAt, descending, by comparing b's value against a's.
 */
package com.seldaro.ai.mcp

@PublishedApi internal class SessionCreatedAtDescendingComparator : Comparator<SessionTask> { override fun compare(a: SessionTask, b: SessionTask) = b.createdAt.compareTo(a.createdAt) }
