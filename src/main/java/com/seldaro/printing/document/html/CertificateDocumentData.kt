/*
 * Certificate text fields; the generator omits optional ones left at their empty-string defaults.
 */
package com.seldaro.printing.document.html

public data class CertificateDocumentData(
    val title: String,
    val recipientName: String,
    val citation: String,
    val issuerName: String,
    val issuerTitle: String = "",
    val issuingOrganization: String = "",
    val issuedDate: String,
    val referenceNumber: String = ""
)
