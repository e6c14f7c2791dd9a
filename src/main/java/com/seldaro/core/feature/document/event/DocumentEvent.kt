/*
 * Holds constant path strings for document templates, generation configurations and generation,
 * with api as the shared base prefix.
 */
package com.seldaro.core.feature.document.event

object DocumentEvent {
    /**
     * There is no trailing slash here because every segment below starts with one, so api plus
     * createTemplate gives /api/document/template/create.
     */
    const val api = "/api/document"

    // Template endpoints
    const val createTemplate = "/template/create"
    const val retrieveTemplate = "/template/retrieve"
    const val updateTemplate = "/template/update"
    const val deleteTemplate = "/template/delete"
    const val retrieveAllTemplates = "/template/retrieve_all"

    // Generation configuration endpoints
    const val createConfig = "/config/create"
    const val retrieveConfig = "/config/retrieve"
    const val updateConfig = "/config/update"
    const val deleteConfig = "/config/delete"


    // Generation endpoints
    const val generate = "/generate"
    const val retrieveGenerated = "/generated/retrieve"
    const val retrieveAllGenerated = "/generated/retrieve_all"
}
