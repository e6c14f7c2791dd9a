/*
 * Groups string constants for business features: an API path prefix plus event names for image,
 * business, business-type and connection operations. Every value is a const val in the companion,
 * so each is a compile-time constant read as BusinessEvent.name.
 */
package com.seldaro.core.feature.business.business.event

/**
 * The private constructor blocks instances, so the class serves only as a namespace.
 */
class BusinessEvent private constructor() {
    companion object {
        const val api = "/api/store/"

        // Image
        const val updateImage = "UPDATE_BUSINESS_IMAGE"
        const val updateProfileImage = "UPDATE_BUSINESS_PROFILE_IMAGE"

        // Business
        const val create = "CREATE_BUSINESS"
        const val retrieve = "RETRIEVE_BUSINESS"
        const val nearbyBusiness = "NEARBY_BUSINESS"
        const val findBusiness = "FIND_BUSINESS"
        const val retrieveSingle = "RETRIEVE_SINGLE_BUSINESS"
        const val storefrontBySlug = "STOREFRONT_BY_SLUG"
        const val updateAddress = "UPDATE_businessAddress"
        const val update = "UPDATE_BUSINESS"
        const val delete = "DELETE_BUSINESS"
        const val onboard = "ONBOARD_BUSINESS"

        //business type
        const val retrieveBusinessType= "RETRIVE_BUSINESS_TYPE"
        const val createBusinessType="CREATE_BUSINESS_TYPE"
        const val updateBusinessType="UPDATE_BUSINESS_TYPE"
        const val deleteBusinessType="DELETE_BUSINESS_TYPE"

        const val addBusinessConnection= "ADD_BUSINESS_CONNECTION"
    }
}
