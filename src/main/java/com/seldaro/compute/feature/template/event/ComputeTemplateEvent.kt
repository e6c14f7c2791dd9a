/*
 * Holds route strings for the compute template API. There is one base prefix, and every other
 * constant is a relative path that starts with a slash.
 */
package com.seldaro.compute.feature.template.event

object ComputeTemplateEvent {
    const val api = "/api/compute"
    const val createTemplate = "/templates/create"
    const val listTemplates = "/templates/list"
    const val retrieveTemplate = "/templates/retrieve"
    const val updateTemplate = "/templates/update"
    const val deleteTemplate = "/templates/delete"
    const val submitFromTemplate = "/templates/submit"
    /**
     * These four routes sit under /templates/marketplace rather than directly under /templates.
     */
    const val listMarketplaceTemplates = "/templates/marketplace/list"
    const val installTemplate = "/templates/marketplace/install"
    const val submitForReview = "/templates/marketplace/submit"
    const val reviewTemplate = "/templates/marketplace/review"
}
