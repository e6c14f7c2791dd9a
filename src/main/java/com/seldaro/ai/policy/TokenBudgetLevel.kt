package com.seldaro.ai.policy

/** Warning level for token usage against its limit. */
public enum class TokenBudgetLevel { Approaching, Exhausted }
