/*
 * Drives CustomerRepository against a scripted backend and checks both what its calls return and
 * the allCustomer and customer values it keeps. In the first test, page 0 fills the list and page
 * 1 appends to it. A create then puts the new customer first, an update renames a customer in its
 * own place, and a lookup by mobile sets customer. The second test shows that an empty first page
 * clears the list.
 */
package com.seldaro.business.feature.customer

import com.seldaro.business.BusinessTestServer
import com.seldaro.business.feature.customer.repository.CustomerRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.customer.network.CreateCustomerRequest
import com.seldaro.core.feature.customer.network.FetchCustomerRequest
import com.seldaro.core.feature.customer.network.FindCustomerRequest
import com.seldaro.core.feature.customer.network.UpdateCustomerRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CustomerRepositoryTest {

    /**
     * Builds one customer object for business b1; the name goes in as it is, so it must not
     * contain quotes.
     */
    private fun customer(id: String, name: String) = """{"_id":"$id","name":"$name","businessId":"b1"}"""

    @Test
    fun customersArePagedCreatedUpdatedAndFound() = BusinessTestServer { path, body ->
        when (path) {
            "/api/customer/FETCH_PAGINATED", "/api/customer/RETRIEVE_CUSTOMER" ->
                if (body.contains("\"page\":1")) """{"status":"SUCCESS","payload":[${customer("c2", "Bo")}]}"""
                else """{"status":"SUCCESS","payload":[${customer("c1", "Al")}]}"""
            "/api/customer/CREATE_CUSTOMER" -> """{"status":"SUCCESS","payload":${customer("c3", "Cy")}}"""
            "/api/customer/UPDATE_CUSTOMER" -> """{"status":"SUCCESS","payload":${customer("c1", "Alma")}}"""
            "/api/customer/FIND_CUSTOMER_BY_MOBILE" ->
                if (body.contains("555")) """{"status":"SUCCESS","payload":${customer("c1", "Alma")}}""" else """{"status":"SUCCESS"}"""
            else -> null
        }
    }.use {
        val repo: CustomerRepository = SeldaroKoin.get()
        runBlocking {
            assertEquals(listOf("c1"), repo.fetchCustomers(FetchCustomerRequest("b1", lastSyncDate = "")).map { it.id })
            repo.fetchCustomers(FetchCustomerRequest("b1", lastSyncDate = "", page = 1))
            // Page 1 is appended after page 0, which gives Al then Bo.
            assertEquals(listOf("Al", "Bo"), repo.allCustomer.value.map { it.name })

            assertTrue(repo.createCustomer(CreateCustomerRequest("owner", "b1", "", "Cy", "+1", "1", "", "", "")))
            assertTrue(repo.updateCustomer(UpdateCustomerRequest("c1", null, "owner", "b1", "", "Alma", "+1", "555", "", "", "")))
            // After the create, Cy comes first, and the update renames c1 to Alma where it stood,
            // which gives Cy, Alma, Bo.
            assertEquals(listOf("Cy", "Alma", "Bo"), repo.allCustomer.value.map { it.name })

            assertEquals("c1", repo.findCustomer(FindCustomerRequest("555", "+1", "b1"))?.id)
            // The backend answers SUCCESS with no payload for a number other than 555, which reads
            // as null.
            assertNull(repo.findCustomer(FindCustomerRequest("999", "+1", "b1")))
            // customer still holds c1 after the miss, so a lookup that finds nothing does not
            // clear it.
            assertEquals("c1", repo.customer.value?.id)
        }
    }

    @Test
    fun anEmptyFirstPageClearsTheList() {
        // Counts requests, so the first fetch gets c1 and every later fetch gets an empty page.
        var fetches = 0
        BusinessTestServer { path, _ ->
            if (path != "/api/customer/RETRIEVE_CUSTOMER") null
            else if (fetches++ == 0) """{"status":"SUCCESS","payload":[${customer("c1", "Al")}]}"""
            else """{"status":"SUCCESS","payload":[]}"""
        }.use {
            val repo: CustomerRepository = SeldaroKoin.get()
            runBlocking {
                repo.fetchCustomers(FetchCustomerRequest("b1", lastSyncDate = ""))
                assertEquals(listOf("c1"), repo.allCustomer.value.map { it.id })
                repo.fetchCustomers(FetchCustomerRequest("b1", lastSyncDate = ""))
                // The empty first page leaves an empty list, not the earlier c1.
                assertEquals(emptyList<String>(), repo.allCustomer.value.map { it.id })
            }
        }
    }
}
