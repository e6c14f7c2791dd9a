package com.seldaro.core.network.rest

import com.seldaro.core.error.ApiError
import org.junit.Assert.assertEquals
import org.junit.Test

class ApiErrorMappingTest {

    @Test
    fun errorBodyMapsToTypedApiError() {
        val validation = apiErrorForErrorBody(
            422,
            """{"status":"ERROR","code":"validation.invalid_format","message":"Bad email","details":{"field":"email"}}""",
        ) as ApiError.Validation
        assertEquals("validation.invalid_format", validation.code)
        assertEquals("email", validation.param)
        assertEquals(mapOf("field" to "email"), validation.fields)

        val notFound = apiErrorForErrorBody(404, """{"code":""}""") as ApiError.NotFound
        assertEquals("Resource not found", notFound.message)

        val server = apiErrorForErrorBody(503, "<html>busy</html>") as ApiError.Server
        assertEquals(503, server.httpCode)
        assertEquals("Server error (503)", server.message)
    }
}
