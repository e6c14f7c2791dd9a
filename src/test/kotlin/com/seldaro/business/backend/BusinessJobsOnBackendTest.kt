package com.seldaro.business.backend

import com.seldaro.auth.backend.mobileUserOnBackend
import com.seldaro.auth.backend.signInOnBackend
import com.seldaro.auth.backend.startSdkOnBackend
import com.seldaro.business.feature.analytics.network.BusinessAnalyticsNetwork
import com.seldaro.business.feature.analytics.network.RetrieveAnalyticsRequest
import com.seldaro.business.feature.attendance.viewModel.AttendanceViewModel
import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.business.feature.business.viewModel.BusinessViewModel
import com.seldaro.business.feature.businessConnection.viewModel.BusinessConnectionViewModel
import com.seldaro.business.feature.employee.viewModel.EmployeeViewModel
import com.seldaro.business.feature.vendor.network.CreateVendorRequest
import com.seldaro.business.feature.vendor.network.VendorNetwork
import com.seldaro.compute.awaitCallback
import com.seldaro.compute.awaitValue
import com.seldaro.core.country.CountryCode
import com.seldaro.core.feature.attendance.di.attendanceModule
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.businessType.model.BusinessType
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Business jobs through the SDK's own view models and networks, the SDK started as the app starts it (with the
 * attendance module a caller hands in) against the backend stand-in, signed in by email code, a business created.
 */
@RunWith(RobolectricTestRunner::class)
class BusinessJobsOnBackendTest {
    /**
     * Set again in signedInWithABusiness before every test, so each test works on a business of
     * its own.
     */
    private lateinit var business: Business

    private fun newBusiness(name: String): Business {
        val vm = BusinessViewModel()
        vm.nameForNewBusiness = name
        vm.emailForNewBusiness = "desk@${name.lowercase()}.example"
        vm.mobileForNewBusiness = "5550100"
        vm.dialCodeForNewBusiness = CountryCode("US", "+1")
        vm.businessTypeForEdit = "retail"
        return awaitCallback<Business?> { vm.createNewBusiness(BusinessType(name = "Retail").apply { id = "retail" }, it) }!!
    }

    @Before
    fun signedInWithABusiness() {
        startSdkOnBackend(listOf(attendanceModule))
        // System.nanoTime() makes the email unique, so each test signs in as a new owner with no
        // earlier data.
        signInOnBackend("owner-${System.nanoTime()}@example.com")
        business = newBusiness("Acme")
        // The current business is not set synchronously. The next line polls every 20 ms, up to
        // 200 times (about 4 s), and first throws NoSuchElementException if the id never matches.
        BusinessViewModel().setMyBusiness(business)
        (1..200).first { Thread.sleep(20); BusinessHandler.shared().myBusinessId == business.id }
    }

    @Test
    fun checkInIsClosedByCheckOutAndCounted() {
        val vm = AttendanceViewModel.shared()
        assertTrue(awaitCallback { vm.checkInSelf(business.id, "Front desk", it) })
        // single() also requires exactly one record, so a second record from the check-in would
        // fail here.
        val open = vm.allAttendance.awaitValue { it.isNotEmpty() }.single()
        assertTrue(open.checkInTime.isNotBlank() && open.checkOutTime.isBlank())
        assertTrue(awaitCallback { vm.checkOutSelf(business.id, it) })
        // The same id after check-out shows that check-out closes the open record instead of
        // adding another.
        assertEquals(open.id, vm.allAttendance.awaitValue { it.single().checkOutTime.isNotBlank() }.single().id)
        // Both ends of the stats range are today in UTC, so this one check-in is expected to count
        // as one present day.
        val today = LocalDate.now(ZoneOffset.UTC).toString()
        vm.loadStats(business.id, today, today)
        assertEquals(1, vm.stats.awaitValue { it != null }!!.presentDays)
    }

    @Test
    fun employeeIsFoundByMobileAddedAndListedWithItsUser() {
        val bob = mobileUserOnBackend("5550102", "Bob")
        val vm = EmployeeViewModel()
        val found = awaitCallback<SeldaroUser> { vm.findUser("+1", "5550102", it) }
        assertEquals(bob.id, found.id)
        assertTrue(awaitCallback { vm.addEmployee(found, it) })
        // Adding the same user a second time is expected to report false.
        assertTrue(!awaitCallback { vm.addEmployee(found, it) })
        // The refreshed list is read by waiting on allEmployee, not right after this call.
        vm.retrieveForBusiness()
        assertEquals(bob.id, vm.allEmployee.awaitValue { it.isNotEmpty() }.single().employeeUserId)
    }

    @Test
    fun connectionIsItsOwnRecordBetweenTwoBusinesses() {
        val other = newBusiness("Bravo")
        val vm = BusinessConnectionViewModel()
        assertTrue(awaitCallback { vm.create(other, it) })
        vm.retrieve()
        val connection = vm.getAllData().awaitValue { it.isNotEmpty() }.single()
        // The connection runs from the setup business (Acme) to the new one.
        assertEquals(business.id to other.id, connection.fromBusinessId to connection.toBusinessId)
        assertEquals("PENDING", connection.status)
    }

    @Test
    fun vendorsAreReadOneByOneAndListedByGathering() = runBlocking {
        val network = VendorNetwork.shared()
        // Vendors are keyed by a gathering id, not by the setup business.
        val vendor = network.createAsync(CreateVendorRequest(gatheringId = "g1", name = "Bloom florist")).getOrThrow().payload!!
        assertEquals("Bloom florist", network.retrieveAsync(vendor.id).getOrThrow().payload!!.name)
        assertEquals(listOf(vendor.id), network.byGatheringAsync("g1").getOrThrow().payload.map { it.id })
        // An unknown id comes back as a failed Result, not as a null payload.
        assertTrue(network.retrieveAsync("no-such-vendor").isFailure)
    }

    @Test
    fun analyticsAnswersWithANumericStatus() = runBlocking {
        val analytics = BusinessAnalyticsNetwork.shared().retrieveAsync(RetrieveAnalyticsRequest(business.id)).getOrThrow()
        assertEquals(200, analytics.status)
        // A business with no orders reports a total of 0.
        assertEquals(0L, analytics.payload!!.totalOrders)
    }
}
