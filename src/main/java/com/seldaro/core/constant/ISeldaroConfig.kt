package com.seldaro.core.constant

interface ISeldaroConfig {

    /**
     * Build an authenticated REST endpoint URL for a resource.
     *
     * @param api   Service prefix, e.g. "auth", "v1"
     * @param name  Resource path, e.g. "login", "profile"
     */
    fun getAuthRestApiEndPointFor(api: String, name: String): String

    /**
     * Build a general REST endpoint URL for a resource.
     *
     * @param api   Service prefix, e.g. "v1", "feed"
     * @param name  Resource path, e.g. "posts", "memories"
     */
    fun getRestApiEndPointFor(api: String, name: String): String

    /**
     * Build a REST endpoint URL from a single pre-joined path.
     * Use when you already have the full path (e.g. "v1/posts").
     */
    fun getRestApiEndPointFor(path: String): String

    /**
     * WebSocket base endpoint for the active environment.
     * Empty when no socket server is configured.
     */
    val socketEndpoint: String

    /**
     * Switch SDK to a named environment.
     * [Environment.dev] requires a local IP to be set beforehand,
     * e.g. through [setup] with an IP address.
     */
    fun setup(environment: Environment)

    /**
     * Switch SDK to a local dev server by IP address.
     * Configures the HTTP endpoint using the default dev port.
     *
     * @param ip  Local machine IP
     */
    fun setup(ip: String)

    /**
     * Switch SDK to a fully-custom server URL.
     * Also updates the network log level and [SeldaroLogger] level based on scheme:
     *  • http://  → HEADERS logging + DEBUG log level
     *  • https:// → no network logging + WARN log level, certificate pinning enforced
     *
     * @param url  Full base URL including scheme
     * @throws IllegalArgumentException when [url] does not start with http:// or https://
     */
    fun setupFor(url: String)
}
