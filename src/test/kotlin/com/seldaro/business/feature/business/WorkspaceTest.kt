/*
 * Walks a new workspace through BusinessViewModel. A create with an empty draft yields null. A
 * filled draft is posted to CREATE_BUSINESS and returns the business the fake backend answers
 * with. setMyBusiness then makes it the active one, both in the myBusiness flow and in the scoped
 * "my_business" entry of UserDefaults. Each callback completes a CompletableFuture that is read
 * with a 10 s timeout, so a callback that never fires fails the test instead of hanging it.
 */
package com.seldaro.business.feature.business

import com.seldaro.business.BusinessTestServer
import com.seldaro.business.feature.business.viewModel.BusinessViewModel
import com.seldaro.core.country.CountryCode
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.businessType.model.BusinessType
import com.seldaro.storage.store.UserDefaults
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WorkspaceTest {

    @Test
    fun workspaceIsCreatedFromTheDraftAndBecomesTheActiveOne() = BusinessTestServer { path, body ->
        when (path) {
            "/api/store/CREATE_BUSINESS" -> """{"status":"SUCCESS","payload":{"_id":"b1","name":"Acme","businessTypeId":"retail"}}"""
            else -> null
        }
    }.use { server ->
        val vm = BusinessViewModel()
        val retail = BusinessType(name = "Retail").apply { id = "retail" }
        val created = CompletableFuture<Business?>()

        vm.createNewBusiness(retail) { created.complete(it) }
        assertNull("a draft without name and email is refused", created.get(10, TimeUnit.SECONDS))

        vm.nameForNewBusiness = "Acme"
        vm.emailForNewBusiness = "owner@acme.example"
        vm.mobileForNewBusiness = "5550100"
        vm.dialCodeForNewBusiness = CountryCode("US", "+1")
        // The draft holds the type's id, "retail", not the BusinessType object.
        vm.businessTypeForEdit = retail.id
        val next = CompletableFuture<Business?>()
        vm.createNewBusiness(retail) { next.complete(it) }
        val business = next.get(10, TimeUnit.SECONDS)!!
        assertEquals("b1", business.id)
        val sent = server.bodies["/api/store/CREATE_BUSINESS"]!!
        // The request body must carry the name, the dial code and the signed-in owner's id.
        assertTrue(sent.contains("\"Acme\"") && sent.contains("\"+1\"") && sent.contains("\"owner\""))

        vm.setMyBusiness(business)
        // first suspends until the flow emits b1, and withTimeout throws after 10 s if it never
        // does.
        runBlocking { withTimeout(10_000) { vm.myBusiness.first { it.id == "b1" } } }
        // Read only after the flow shows b1, so the scoped store is checked for the same choice.
        assertTrue(UserDefaults.shared().retrieveScoped("my_business").contains("\"b1\""))
    }
}
