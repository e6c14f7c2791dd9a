/*
 * Fills a template by replacing every {{key}} placeholder with its mapped value, and leaves
 * placeholders with no map entry as written.
 */
package com.seldaro.core.feature.notification.template.handler

object TemplateRenderer {

    /**
     * Render template with variables
     */
    fun render(template: String, variables: Map<String, String>): String {
        var result = template

        // Each replacement works on the result so far, in map order, so an inserted value that
        // holds a later {{key}} is replaced too.
        variables.forEach { (key, value) ->
            result = result.replace("{{$key}}", value)
        }

        return result
    }
}
