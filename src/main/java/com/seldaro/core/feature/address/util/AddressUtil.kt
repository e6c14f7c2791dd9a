/*
 * Joins the non-null, non-empty parts of an Address into one space-separated line, in the order
 * house, landmark, area, city, state.
 */
package com.seldaro.core.feature.address.util

import com.seldaro.core.feature.address.model.Address

class AddressUtil {

    fun getAddressToDisplayInSingleLine(address: Address?): String {
        var singleLineAddress = ""

        if (address?.house != null && address.house.isNotEmpty()) {
            singleLineAddress += "${address.house} "
        }

        if (address?.landMark != null && address.landMark.isNotEmpty()) {
            singleLineAddress += "${address.landMark} "
        }

        if (address?.area != null && address.area.isNotEmpty()) {
            singleLineAddress += "${address.area} "
        }

        if (address?.city != null && address.city.isNotEmpty()) {
            singleLineAddress += "${address.city} "
        }

        if (address?.state != null && address.state.isNotEmpty()) {
            singleLineAddress += "${address.state} "
        }

        // Each part is appended with a trailing space, so house "12" and city "Pune" give "12 Pune
        // "; a null address or all-empty parts give "".
        return singleLineAddress
    }
}
