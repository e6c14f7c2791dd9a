package com.seldaro.ai.ui

import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.routing.AutoRouter
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.policy.OrgPolicyManager
import io.ktor.client.HttpClient
import java.net.HttpURLConnection
import java.net.URI
import org.koin.core.Koin
import org.koin.dsl.module
import stubs.backend.BackendServer

/** A signed-in user as the app's own services see it: the user's id and the credential store holding the session. */
class AppSession(val userId: String, val token: String, val credentials: CredentialStorage)

/**
 * Signs [email] in and hands the session to the app's services: the access token in the credential store they read,
 * and the org policy manager (built at start, before any session) built again over it. The one place tests set this up.
 */
fun signInAppServices(koin: Koin, email: String): AppSession {
    val verified = signInByEmail(email)
    val credentials = MemoryCredentials("access_token" to verified.token!!)
    koin.loadModules(listOf(module {
        single<CredentialStorage> { credentials }
        single { OrgPolicyManager(lazy { credentials }, lazy { get<HttpClient>() }, lazy { get<AIProviderRegistry>() }, lazy { get<AutoRouter>() }) }
    }), allowOverride = true)
    return AppSession(verified.payload!!.id, verified.token!!, credentials)
}

/** A call the app makes elsewhere (an admin console, the shop's SDK) straight to the backend stand-in, as [session]. */
fun AppSession.callBackend(method: String, path: String, json: String): String =
    (URI("http://127.0.0.1:${BackendServer.port}$path").toURL().openConnection() as HttpURLConnection).run {
        requestMethod = method; doOutput = true
        setRequestProperty("Authorization", "Bearer $token"); setRequestProperty("Content-Type", "application/json")
        outputStream.use { it.write(json.toByteArray()) }
        check(responseCode == 200) { "$method $path: HTTP $responseCode" }
        inputStream.readBytes().decodeToString()
    }
