/*
 * Plain value for one device contact; every field defaults to empty.
 */
package com.seldaro.communication.contact.model

data class DeviceContact(
    val name: String = "",
    val phoneNumber: String = "",
    val dialCode: String = "",
    val emailAddress: String = "",
)
