package com.seldaro.ai.agent

/** Which side the intended architecture routes this divergence to. */
enum class ClassASide { AGENT, MCP, UNDECIDED }
