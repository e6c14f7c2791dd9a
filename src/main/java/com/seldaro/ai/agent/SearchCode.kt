package com.seldaro.ai.agent

/** Default project id provider for code search: no project. */
val defaultSearchCodeProjectId: suspend () -> Long? = { null }
