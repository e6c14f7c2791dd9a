package com.seldaro.ai.agent

import com.seldaro.ai.mcp.PackScope

/** Default scope provider for grounding a task: all projects. */
val defaultGroundTaskScope: suspend () -> PackScope = { PackScope.AllProjects }
