/*
 * Holds string constants for the master business feature: a base API path plus one event name for
 * each business, business-type, connection or lookup operation. The private constructor means the
 * class cannot be created, so the values are read only through the companion object.
 */
package com.seldaro.core.feature.master.business.event

class MasterBusinessEvent private constructor() {
    companion object {
        /**
         * Base route shared by this feature, while every other constant here is an event name
         * rather than a path.
         */
        const val api = "/api/master/business/"
        const val create = "CREATE_BUSINESS"
        const val retrieve = "RETRIEVE_BUSINESS"
        const val retrieveSingle = "RETRIEVE_SINGLE_BUSINESS"
        const val update = "UPDATE_BUSINESS"
        const val updateImage = "UPDATE_BUSINESS_IMAGE"
        const val updateAddress = "UPDATE_businessAddress"
        const val updateProfileImage = "UPDATE_BUSINESS_PROFILE_IMAGE"
        const val delete = "DELETE_BUSINESS"
        const val createBusinessType = "CREATE_BUSINESS_TYPE"
        const val updateBusinessType = "UPDATE_BUSINESS_TYPE"
        const val deleteBusinessType = "DELETE_BUSINESS_TYPE"
        const val retrieveBusinessType = "RETRIVE_BUSINESS_TYPE"
        const val addBusinessConnection = "ADD_BUSINESS_CONNECTION"
        const val findBusiness = "FIND_BUSINESS"
        const val nearbyBusiness = "NEARBY_BUSINESS"
    }
}
