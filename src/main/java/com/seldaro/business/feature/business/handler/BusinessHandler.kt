/*
 * Validates, filters and sorts Business records. The repository is resolved from DI when this
 * handler is constructed. The id getters and validateTaxIds read the repository's current business
 * values, and the getters go through the shared() instance.
 */
package com.seldaro.business.feature.business.handler

import com.seldaro.business.feature.business.repository.BusinessRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.business.business.model.Business

class BusinessHandler : IBusinessHandler {

    // MARK: - Dependencies (resolved from DI)
    val repository: BusinessRepository = SeldaroKoin.get()

    // MARK: - Callbacks
    var onCreateBusinessResponse: ((Business) -> Unit)? = null

    /**
     * Goes through the DI-resolved shared instance, not this object's own repository field.
     */
    val myBusinessId: String
        get() = shared().repository.myBusiness.value.id

    val selectedBannerBusinessId: String
        get() = shared().repository.selectedBannerBusiness.value.id

    override fun isProfileComplete(business: Business): Boolean {
        return business.name.isNotBlank() &&
                business.emailId.isNotBlank() &&
                isValidEmail(business.emailId) &&
                business.businessTypeId.isNotBlank()
    }

    private fun isValidEmail(email: String): Boolean {
        val regex = Regex("^[a-zA-Z0-9._%+\\-]+@[a-zA-Z0-9.\\-]+\\.[a-zA-Z]{2,}$")
        return regex.matches(email)
    }

    override fun filterBySearchQuery(businesses: List<Business>, query: String): List<Business> {
        // A blank query returns the input list unchanged; otherwise matching ignores case on both
        // sides.
        if (query.isBlank()) return businesses
        val lowercased = query.lowercase()
        return businesses.filter {
            it.name.lowercase().contains(lowercased) ||
                    it.emailId.lowercase().contains(lowercased) ||
                    it.mobile.lowercase().contains(lowercased)
        }
    }

    private fun isValidGst(gst: String): Boolean {
        if (gst.isBlank()) return true
        // Needs exactly 15 letters or digits, so a hyphen or a 14-character value fails.
        return gst.length == 15 && gst.all { it.isLetterOrDigit() }
    }

    private fun isValidPan(pan: String): Boolean {
        if (pan.isBlank()) return true
        return pan.length == 10 && pan.all { it.isLetterOrDigit() }
    }

    /**
     * Returns an empty list when both ids are blank or well formed.
     */
    fun validateTaxIds(): List<String> {
        val errors = mutableListOf<String>()
        val business = repository.myBusiness.value

        if (business.gstNumber.isNotBlank() && !isValidGst(business.gstNumber)) {
            errors.add("Invalid GST number format")
        }
        if (business.panNumber.isNotBlank() && !isValidPan(business.panNumber)) {
            errors.add("Invalid PAN number format")
        }

        return errors
    }

    companion object {
        // Shared instance resolved from the DI root scope
        fun shared(): BusinessHandler = SeldaroKoin.get()
    }

    override fun sortedByBusinessNumber(businesses: List<Business>): List<Business> {
        // Stable sort, so businesses with equal numbers keep their input order.
        return businesses.sortedBy { it.businessNumber }
    }
}
