package com.seldaro.ai.ui

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.policy.OrgPolicyManager
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.koin.core.Koin
import stubs.backend.BackendServer

/** A signed-in user as the app's own services see it: the user's id and the credential store holding the session. */
class AppSession(val userId: String, val token: String, val credentials: CredentialStorage)

/**
 * Signs [email] in (the tokens land in the app's own credential store) and has the org policy manager, built at start
 * before any session, read it, as the app does once signed in. The one place tests set this up.
 */
fun signInAppServices(koin: Koin, email: String): AppSession {
    val verified = signInByEmail(email)
    runBlocking { koin.get<OrgPolicyManager>().refresh() }
    return AppSession(verified.payload!!.id, verified.token!!, koin.get())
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
