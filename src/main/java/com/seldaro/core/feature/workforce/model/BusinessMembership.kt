/*
 * Holds one user's role in a business as a serializable record in which every field has a default,
 * so a missing field decodes to its default value; a blank userId marks the role as vacant, and
 * the companion builds the record's colon-joined key.
 */
package com.seldaro.core.feature.workforce.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class BusinessMembership(
    val appId: String = "",
    val businessId: String = "",
    val userId: String = "",
    val roleCode: String = "",
    val title: String = "",
    val tenantRole: String = "MEMBER",
    val engagementType: String = "EMPLOYEE",
    val storeScope: String = "ALL_CURRENT_AND_FUTURE",
    val storeIds: List<String> = emptyList(),
    val primaryStoreId: String = "",
    val status: String = "ACTIVE",
    val departmentCode: String = "",
    val employeeCode: String = "",
    val reportsToMembershipId: String = "",
    val bookable: Boolean = false,
    val startOn: String = "",
    val endOn: String = "",
    val invitedEmail: String = "",
    val invitedAt: String = "",
    val invitedByUserId: String = "",
    val isDeleted: Int = 0
) : BaseDataClass() {
    /**
     * A computed getter with no backing field, so it is not serialized; whitespace-only ids also
     * count as vacant.
     */
    val isVacant: Boolean
        get() = userId.isBlank()

    /**
     * With a vacant userId, business b1 and role MANAGER give an id of the form b1::MANAGER.
     */
    companion object {
        // Composite id of the form businessId:userId:roleCode; userId may be empty.
        fun idFor(businessId: String, userId: String, roleCode: String): String =
            requireWorkforceIdSegment("BusinessMembership", "businessId", businessId, ":") + ":" +
                optionalWorkforceIdSegment("BusinessMembership", "userId", userId, ":") + ":" +
                requireWorkforceIdSegment("BusinessMembership", "roleCode", roleCode, ":")
    }
}
