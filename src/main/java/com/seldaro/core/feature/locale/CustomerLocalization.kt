/*
 * Holds the display text for the customer list, create-customer and edit-customer screens as one
 * serializable record, so a decoded translation can replace the built-in English strings. Every
 * property has a default, so a key missing from the input keeps its English text instead of
 * failing the decode.
 */
package com.seldaro.core.feature.locale

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CustomerLocalization (
    val customerTitle : String = "Customers",
    val searchCustomerPlaceholder : String = "Search Customer",
    val customerAlertMessage : String = "There is nothing to show here, please come back later or try reloading ",
    val customerTotal : String = "Total",
    val customerCustomers : String = "Customers",
    val customerCardName : String = "Name:",
    val customerCardEmailId : String = "Email ID:",
    val customerCardMobile : String = "Mobile Number:",
    @SerialName("customer_card_Barcode")
    val customerCardBarcode : String = "Barcode:",

    // Create customer

    val createCustomerTitle : String = "Create Customer",
    val createCustomerName : String = "Customer Name",
    val createCustomerEmailId : String = "Email ID",
    val createCustomerMobile: String = "Mobile Number",
    @SerialName("create_customer_Barcode")
    val createCustomerBarcode : String = "Barcode",
    val createCustomerNamePlaceholder : String = "Enter Full Name",
    val createCustomerEmailPlaceholder : String = "eg: abcd123@gmail.com",
    @SerialName("create_customer_Barcode_placeholder")
    val createCustomerBarcodePlaceholder : String = "Enter Barcode",
    val createCustomerSaveButton : String = "Save",
    val createSuccessTitle : String = "Success",
    val createSuccessMessage : String = "Customer Created",
    val createSuccessElseMessage: String = "Something Went Wrong!",
    val createCustomerAlertTitle: String = "Oops",
    val createCustomerAlertMessage : String = "Please Enter Valid Input",

    // edit customer

    val editCustomerTitle: String = "Edit Customer",
    val editCustomerName: String = "name",
    val editCustomerNamePlaceholder : String = "Enter Full Name",
    val editEmailId : String = "Email ID",
    val editEmailPlaceholder : String = "eg: abcd1234@gmail.com",
    val editMobile : String = "Mobile Number",
    @SerialName("edit_Barcode")
    val editBarcode : String = "Barcode",
    @SerialName("edit_Barcode_placeholder")
    val editBarcodePlaceholder : String = "bar_code",
    val editContinueButton : String = "Continue",

    val createEditCustomerAlertTitle: String = "Oops!",
    val createEditCustomerAlertMessage : String = "Please Enter Valid Input",

    )
