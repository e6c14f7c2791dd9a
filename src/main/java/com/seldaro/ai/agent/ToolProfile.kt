package com.seldaro.ai.agent

/**
 * Which tool surface a model is offered.
 *
 *  - [COMPACT] — only the always-available core verbs.
 *  - [FULL] — the entire catalog the surface allows.
 */
enum class ToolProfile { COMPACT, FULL }
