/*
 * Holds the English text for the employee list and create-employee screens as a serializable data
 * class. Decoding a localization payload replaces only the keys it contains, and
 * kotlinx.serialization fills every absent key from its default here.
 */
package com.seldaro.core.feature.locale

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The two barcode fields are read from and written to the keys "employee_Barcode" and
 * "employee_Barcode_placeholder" rather than their property names. Some defaults, such as "Mobile:
 * " and "Name ", keep their trailing spaces, and these reach the UI unchanged.
 */
@Serializable
data class EmployeeLocalization(
    val employeeTitle: String = "Employee",
    val searchEmployeePlaceholder : String = "Search Employee",
    val employeeCardName: String = "Name:",
    val employeeCardMobile: String = "Mobile: ",
    val employeeAlertTitleMessage: String = "Oops, There is nothing to show here, please come back later or try reloading ",
    val addNewEmployee : String = "Add New Employee",
    val employeeTotal: String = "Total",
    val employeeEmployees: String = "Employee",

    //Create Employee View
    val createEmployee : String = "Create Employee",
    val employeeName : String = "Name ",
    val employeeNamePlaceholder: String = "Enter full Name",
    val employeeEmailId : String = "Email Id",
    val employeeEmailPlaceholder : String = "eg: abc123@gmail.com",
    val employeeMobile : String = "Mobile No.",
    @SerialName("employee_Barcode")
    val employeeBarcode : String = "bar_code",
    @SerialName("employee_Barcode_placeholder")
    val employeeBarcodePlaceholder: String = "bar_code",
    val createSaveButton: String = "SAVE",
    val createSuccessTitle : String = "Success",
    val createSuccessMessage: String = "Employee Created",
    val createSuccessElseMessage: String = "Something Went Wrong!",
    val createAlertTitle : String = "Oops!",
    val createAlertMessage : String = "Please Enter Valid Input",
    val createDoneButton: String = "DONE!",
    val userNotFoundTitle: String = "User Not Found",
    val userNotFoundMessage: String = "No account found for this number. Ask them to sign up first.",
)
