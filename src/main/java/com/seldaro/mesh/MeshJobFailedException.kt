/*
 * Exception carrying a failure code and message for a failed mesh job.
 */
package com.seldaro.mesh

/**
 * Overriding message makes it return the raw text, not the bracketed form.
 */
class MeshJobFailedException(val code: String, override val message: String) :
    Exception("Mesh job failed [$code]: $message")
