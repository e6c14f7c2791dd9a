/*
 * Holds the SDK's active server address and builds REST endpoint URLs from it with joinUrl. Three
 * setup paths (by named environment, by bare IP, by full URL) each rewrite activeServerAddress
 * plus the companion's currentProtocol and currentDomain; all but the https form of setupFor also
 * set mode. Each path sets the network log level, and setup(Environment) and setupFor also set
 * SeldaroLogger.minLevel. Endpoint getters read whatever the last setup left, or the https default
 * before any runs. appId and apiKey hold nothing themselves and forward to SeldaroClientConfig.
 */
package com.seldaro.core.constant

import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.seldaro.core.network.security.CertificatePinning
import io.ktor.client.plugins.logging.LogLevel
import org.koin.mp.KoinPlatform

class SeldaroConfig : ISeldaroConfig {
    companion object {
        @Volatile
        var mode: Environment = Environment.prod

        @Volatile
        var currentDomain: String = "api.sample.example"

        @Volatile
        var currentProtocol: String = "https"

        @Volatile
        var activeServer: String = ""

        /**
         * Fetches the instance registered in Koin; Koin throws if it is not started or no
         * SeldaroConfig is declared.
         */
        fun shared(): SeldaroConfig = KoinPlatform.getKoin().get<SeldaroConfig>()
    }

    val prodDomain: String = "api.sample.example"
    @Volatile
    var qaDomain: String = "qa.api.sample.example"
    @Volatile
    var activeServerAddress: String = "https://api.sample.example"
    @Volatile
    var activeSocketServer: String = ""
    @Volatile
    var localIp: String = ""

    /**
     * No copy is kept here; reads and writes go straight to SeldaroClientConfig, so changes made
     * by configure() show through this property.
     */
    var appId: String
        get() = SeldaroClientConfig.appId
        set(value) {
            SeldaroClientConfig.appId = value
        }

    var apiKey: String
        get() = SeldaroClientConfig.apiKey
        set(value) {
            SeldaroClientConfig.apiKey = value
        }

    override fun getRestApiEndPointFor(api: String, name: String): String =
        joinUrl(activeServerAddress, api, name)

    override fun getRestApiEndPointFor(path: String): String =
        joinUrl(activeServerAddress, path)

    /**
     * Builds exactly the same URL as getRestApiEndPointFor(api, name); no separate host or prefix
     * is applied for auth.
     */
    override fun getAuthRestApiEndPointFor(api: String, name: String): String =
        joinUrl(activeServerAddress, api, name)

    override val socketEndpoint: String
        get() = activeSocketServer

    override fun setup(environment: Environment) {
        // Checked before any field changes, so a failed dev switch leaves the previous
        // configuration intact.
        if (environment == Environment.dev && localIp.isBlank()) {
            throw IllegalArgumentException(
                "Environment.dev requires a non-blank localIp — call setup(ip) or " +
                "SeldaroConfig.shared().localIp = \"<host>\" before setup(Environment.dev)."
            )
        }
        mode = environment
        when (environment) {
            Environment.dev -> {
                activeServerAddress = Protocol.HTTP.value + "://" + localIp + ":" + "8080"
                activeSocketServer = Protocol.WS.value + "://" + localIp + ":" + "8080"
                currentProtocol = Protocol.HTTP.value
                currentDomain = localIp + ":" + "8080"
            }
            Environment.qa -> {
                activeServerAddress = Protocol.HTTPS.value + "://" + qaDomain
                activeSocketServer = Protocol.WSS.value + "://" + qaDomain + ""
                currentProtocol = Protocol.HTTPS.value
                currentDomain = qaDomain
            }
            else -> {
                mode = Environment.prod
                activeServerAddress = Protocol.HTTPS.value + "://" + prodDomain
                activeSocketServer = Protocol.WSS.value + "://" + prodDomain + ""
                currentProtocol = Protocol.HTTPS.value
                currentDomain = prodDomain
                CertificatePinning.enforceForProduction()
            }
        }
        // prod silences network logging and logs at WARN; dev and qa get HEADERS and DEBUG.
        SeldaroClientConfig.networkLogLevel =
            if (environment == Environment.prod) LogLevel.NONE else LogLevel.HEADERS
        SeldaroLogger.minLevel =
            if (environment == Environment.prod) SeldaroLogger.Level.WARN else SeldaroLogger.Level.DEBUG
    }

    /**
     * Stores localIp so a later setup(Environment.dev) passes its check, but leaves
     * activeSocketServer and SeldaroLogger.minLevel as the previous setup left them.
     */
    override fun setup(ip: String) {
        require(ip.isNotBlank()) { "IP address must not be blank" }
        mode = Environment.dev
        localIp = ip
        activeServerAddress = Protocol.HTTP.value + "://" + ip + ":" + "8080"
        currentProtocol = Protocol.HTTP.value
        currentDomain = ip + ":" + "8080"
        SeldaroClientConfig.networkLogLevel = LogLevel.HEADERS
    }

    override fun setupFor(url: String) {
        require(url.startsWith("http://") || url.startsWith("https://")) {
            "Server URL must start with http:// or https://"
        }
        val cleanUrl = url.trimEnd('/')
        activeServerAddress = cleanUrl
        // The require guarantees "://" is present, so currentDomain is everything after it,
        // including any port or path.
        val protocolEnd = cleanUrl.indexOf("://")
        if (protocolEnd > 0) {
            currentProtocol = cleanUrl.substring(0, protocolEnd)
            currentDomain = cleanUrl.substring(protocolEnd + 3)
        }
        if (url.startsWith("http://")) {
            mode = Environment.dev
            SeldaroClientConfig.networkLogLevel = LogLevel.HEADERS
            SeldaroLogger.minLevel = SeldaroLogger.Level.DEBUG
        } else {
            SeldaroClientConfig.networkLogLevel = LogLevel.NONE
            SeldaroLogger.minLevel = SeldaroLogger.Level.WARN
            CertificatePinning.enforceForProduction()
        }
    }

    /**
     * An appId of spaces still passes this check. An empty apiKey keeps the previously set key
     * rather than clearing it.
     */
    fun configure(appId: String, apiKey: String = "") {
        require(appId.isNotEmpty()) {
            "SeldaroConfig.configure requires a non-empty appId. " +
            "Backward-compat for blank appId was removed in SDK 2.3.0."
        }
        SeldaroClientConfig.appId = appId
        if (apiKey.isNotEmpty()) {
            SeldaroClientConfig.apiKey = apiKey
        }
    }
}
