/*
 * Enumerates four gate outcomes, declared in order from allowing outright through prompting to
 * denying.
 */
package com.seldaro.ai.agent

enum class GateKind { Allow, PromptOnceRemember, PromptAlways, Deny }
