/*
 * Holds the user-facing text for the product list, the product form and its tax fields, error
 * alerts and blacklist confirmations, with an English default for every entry. Because the class
 * is serializable and every property has a default, a decoded localization payload can supply only
 * some keys, and the rest keep these defaults.
 */
package com.seldaro.core.feature.locale

import kotlinx.serialization.Serializable

/**
 * Strings are kept exactly as written, including spaces. productsTotal ends with a space and
 * productsProduct begins with one, so joining "Total " + "12" + " Products" gives "Total 12
 * Products". The name placeholder also ends with a space.
 */
@Serializable
data class ProductLocalization(
    val productsTitle: String = "Products",
    val productsSearchPlaceholder: String = "Search Product",
    val productsTotal: String = "Total ",
    val productsProduct: String = " Products",
    val productsCreateNew: String = "Create Product",
    val productsLabelName: String = "name",
    val productsNamePlaceholder: String = "Name Of The Product ",
    val productsLabelDescription: String = "Description",
    val productsDescriptionPlaceholder: String = "Detail About Product",
    val productsLabelSalePrice: String = "Sale Price",
    val productsSalePricePlaceholder: String = "Sale Price",
    val productsSaveButton: String = "Save",
    val productsNextButton: String = "Next",
    val productsPrevButton: String = "Prev",
    val productsAlertTitle: String = "Oops",
    val productsAlertMessage: String = "Something Went Wrong",
    val productsMrp: String = "MRP",
    val productsMrpPlaceholder: String = "MRP",
    val productsCostPrice: String = "Cost Price",
    val productsCostPricePlaceholder: String = "Cost Price",
    val productsSgst: String = "SGST",
    val productsSgstPlaceholder: String = "SGST",
    val productsCgst: String = "CGST",
    val productsCgstPlaceholder: String = "CGST",
    val productsIgst: String = "IGST",
    val productsIgstPlaceholder: String = "IGST",
    val productsCess: String = "CESS",
    val productsCessPlaceholder: String = "CESS",
    val productsVat: String = "VAT",
    val productsVatPlaceholder: String = "VAT",
    val productsOtherTax: String = "Other TAX",
    val productsOtherTaxPlaceholder: String = "Other TAX",
    val productConfirmTitle: String = "Confirmation!",
    val productConfirmMessage: String = "Are you sure ? You want to blacklist the product",
    val productUnBlacklistConfirmMessage: String = "Are you sure ? You want to un-blacklist the product",
)
