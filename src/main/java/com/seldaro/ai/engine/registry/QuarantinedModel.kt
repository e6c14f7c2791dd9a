package com.seldaro.ai.engine.registry

/** A record that was moved aside, with where it went and why. */
data class QuarantinedModel(
    val id: String,
    val movedTo: String,
    val reason: String,
)
