package com.seldaro.core.feature.education.network

import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Passing a different client lets the same endpoints run over another HttpClient.
 */
class EducationNetwork(
    private val client: HttpClient = seldaroClient
) : BaseNetwork(), IEducationNetwork {

    companion object {
        private const val TAG = "EducationNetwork"

        /**
         * Shared singleton instance (Koin root scope).
         */
        fun shared(): EducationNetwork {
            // Koin must be started with EducationNetwork defined before this is called; otherwise
            // get() throws.
            return KoinPlatform.getKoin().get()
        }
    }

    // Re-encodes responses for the string callbacks, including default values.
    private val envelopeEcho: Json = Json(decoder) {
        encodeDefaults = true
    }

    // MARK: - School endpoints

    @Deprecated(
        "Use getSchoolInfoAsync",
        replaceWith = ReplaceWith("getSchoolInfoAsync(request)")
    )
    /**
     * The callback runs exactly once: with the response on success, or with null on any failure,
     * which discards the exception. Callers cannot tell one failure from another.
     */
    override suspend fun getSchoolInfo(request: SchoolRequest, onResult: (SchoolInfoResponse?) -> Unit) {
        val result = getSchoolInfoAsync(request)
        result
            .onSuccess { onResult(it) }
            .onFailure { onResult(null) }
    }

    @Deprecated(
        "Use getSchoolClassesAsync",
        replaceWith = ReplaceWith("getSchoolClassesAsync(request)")
    )
    override suspend fun getSchoolClasses(request: SchoolRequest, onResult: (SchoolClassesResponse?) -> Unit) {
        val result = getSchoolClassesAsync(request)
        result
            .onSuccess { onResult(it) }
            .onFailure { onResult(null) }
    }

    @Deprecated(
        "Use getSchoolStudentsAsync",
        replaceWith = ReplaceWith("getSchoolStudentsAsync(request)")
    )
    override suspend fun getSchoolStudents(request: SchoolRequest, onResult: (SchoolStudentsResponse?) -> Unit) {
        val result = getSchoolStudentsAsync(request)
        result
            .onSuccess { onResult(it) }
            .onFailure { onResult(null) }
    }

    // MARK: - Class endpoints

    @Deprecated(
        "Use getClassInfoAsync",
        replaceWith = ReplaceWith("getClassInfoAsync(request)")
    )
    override suspend fun getClassInfo(request: ClassRequest, onResult: (ClassInfoResponse?) -> Unit) {
        val result = getClassInfoAsync(request)
        result
            .onSuccess { onResult(it) }
            .onFailure { onResult(null) }
    }

    @Deprecated(
        "Use getClassStudentsAsync",
        replaceWith = ReplaceWith("getClassStudentsAsync(request)")
    )
    override suspend fun getClassStudents(request: ClassRequest, onResult: (ClassStudentsResponse?) -> Unit) {
        val result = getClassStudentsAsync(request)
        result
            .onSuccess { onResult(it) }
            .onFailure { onResult(null) }
    }

    @Deprecated(
        "Use getClassScheduleAsync",
        replaceWith = ReplaceWith("getClassScheduleAsync(request)")
    )
    override suspend fun getClassSchedule(request: ClassRequest, onResult: (ClassScheduleResponse?) -> Unit) {
        val result = getClassScheduleAsync(request)
        result
            .onSuccess { onResult(it) }
            .onFailure { onResult(null) }
    }

    // MARK: - Exam/Grade endpoints

    @Deprecated(
        "Use createExamAsync",
        replaceWith = ReplaceWith("createExamAsync(request)")
    )
    override suspend fun createExam(request: CreateExamRequest, onResult: (String?) -> Unit) {
        val result = createExamAsync(request)
        result
            .onSuccess {
                // Returns the ExamResponse as JSON text. An exception thrown while encoding
                // escapes from onSuccess instead of being turned into null.
                val json = envelopeEcho.encodeToString(
                    ExamResponse.serializer(),
                    it
                )
                onResult(json)
            }
            .onFailure { onResult(null) }
    }

    @Deprecated(
        "Use createGradeAsync",
        replaceWith = ReplaceWith("createGradeAsync(request)")
    )
    override suspend fun createGrade(request: GradeRequest, onResult: (String?) -> Unit) {
        val result = createGradeAsync(request)
        result
            .onSuccess {
                // Returns the GradeResponse as JSON text; fields left at their defaults are still
                // written because encodeDefaults is set.
                val json = envelopeEcho.encodeToString(
                    GradeResponse.serializer(),
                    it
                )
                onResult(json)
            }
            .onFailure { onResult(null) }
    }

}
