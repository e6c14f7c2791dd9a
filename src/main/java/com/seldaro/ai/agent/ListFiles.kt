package com.seldaro.ai.agent

/** Default project id provider for listing files: no project. */
val defaultListFilesProjectId: suspend () -> Long? = { null }
