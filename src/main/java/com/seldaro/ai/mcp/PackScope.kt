package com.seldaro.ai.mcp

/**
 * Project scope for the code-intel tools. [AllProjects] is the default; [Project] pins tool calls to one project;
 * [ProjectId] carries a directory id.
 */
sealed interface PackScope {
    /** Default: code-intel queries span every project. */
    data object AllProjects : PackScope

    /** Tools run against one project, addressed by name or path. */
    data class Project(val nameOrPath: String) : PackScope

    /** Tools run against a directory id. */
    data class ProjectId(val directoryId: Long) : PackScope

    /**
     * Only free text is parsed here, so ProjectId is never produced. Input is trimmed first: "
     * app " gives Project("app"), and "   " gives AllProjects.
     */
    companion object {
        /** Parse a free-text scope; null or blank means [AllProjects]. */
        fun of(nameOrPath: String?): PackScope =
            nameOrPath?.trim()?.takeIf { it.isNotEmpty() }?.let { Project(it) } ?: AllProjects
    }
}
