package com.seldaro.ai.platform

/**
 * Runtime-discoverable platform capabilities, so features can check what the current
 * target supports instead of branching on the platform directly.
 */
data class PlatformCapabilities(
    /** Local LLM runtime present on this target. */
    val hasInferenceEngine: Boolean,
    /** Can host MCP-server processes locally. */
    val hasMcpServer: Boolean,
    /** Can host the local API server. */
    val hasLocalApiServer: Boolean,
    /** Picking a local directory is supported. */
    val canPickLocalDirectory: Boolean,
    /** Dropping files from outside the app into the window works. */
    val hasExternalFileDrop: Boolean,
    /** Child processes can be spawned. */
    val canSpawnProcesses: Boolean,
    /** An in-app WebView is available. */
    val hasWebView: Boolean,
    /** Stable string id the call site can match on. */
    val platformId: String,
    /** User-visible command modifier key label, if any. */
    val commandKeyLabel: String? = null,
    /** Local fine-tuning is available. */
    val canTrainLocally: Boolean = false,
) {
    companion object {
        val Desktop = PlatformCapabilities(
            hasInferenceEngine = true,
            hasMcpServer = true,
            hasLocalApiServer = true,
            canPickLocalDirectory = true,
            hasExternalFileDrop = true,
            canSpawnProcesses = true,
            hasWebView = true,
            platformId = "desktop",
        )
        val Wasm = PlatformCapabilities(
            hasInferenceEngine = false,
            hasMcpServer = false,
            hasLocalApiServer = false,
            canPickLocalDirectory = true,
            hasExternalFileDrop = false,
            canSpawnProcesses = false,
            hasWebView = true,
            platformId = "wasmjs",
            canTrainLocally = false,
        )
        /** Android — WebView only; no local inference, servers, directory picking, file drop or processes. */
        val Android = PlatformCapabilities(
            hasInferenceEngine = false,
            hasMcpServer = false,
            hasLocalApiServer = false,
            canPickLocalDirectory = false,
            hasExternalFileDrop = false,
            canSpawnProcesses = false,
            hasWebView = true,
            platformId = "android",
        )
        /** iOS — WebView and directory picking; no local inference, servers, file drop or processes. */
        val Ios = PlatformCapabilities(
            hasInferenceEngine = false,
            hasMcpServer = false,
            hasLocalApiServer = false,
            canPickLocalDirectory = true,
            hasExternalFileDrop = false,
            canSpawnProcesses = false,
            hasWebView = true,
            platformId = "ios",
        )
    }
}
