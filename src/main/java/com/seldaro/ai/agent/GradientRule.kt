package com.seldaro.ai.agent

/** The rule a [ToolGate] decision came from. */
enum class GradientRule { CapabilityOutsideGrant, SecretReadBelowBuiltin, IndexContentToNonFirstParty, ProcessExec, TaintedEscalation, PathMutation, NetworkEgress, Opaque, ReadOnly }
