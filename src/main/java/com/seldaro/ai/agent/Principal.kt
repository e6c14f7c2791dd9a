package com.seldaro.ai.agent

/**
 * The identity behind one tool call.
 */
data class Principal(
    val appId: String,
    val businessId: String? = null,
    val userId: String? = null,
    val aiScopes: Set<String> = emptySet(),
    val tokenId: String? = null,
    val surface: ToolSurfaceId = ToolSurfaceId.IN_APP,
    val traceId: String? = null,
    val origin: PrincipalOrigin = PrincipalOrigin.ANONYMOUS,
) {
    /**
     * True when this principal represents a known tenant, i.e. its [appId] is
     * not blank.
     */
    val hasTenant: Boolean get() = appId.isNotBlank()

    /**
     * Both factories leave appId blank, so hasTenant is false for them and only origin tells a
     * local desktop principal from an anonymous one.
     */
    companion object {
        /** Local in-process desktop principal. */
        fun localDesktop(surface: ToolSurfaceId = ToolSurfaceId.IN_APP): Principal =
            Principal(appId = "", surface = surface, origin = PrincipalOrigin.LOCAL_DESKTOP)

        /** An anonymous principal bound to a named surface. */
        fun anonymous(surface: ToolSurfaceId): Principal =
            Principal(appId = "", surface = surface, origin = PrincipalOrigin.ANONYMOUS)
    }
}
