/*
 * Declares the suspend operations for reading school and class data and for creating grades and
 * exams; each primary method wraps its typed response in a Result. Every primary method has a
 * deprecated twin that takes the same request plus an onResult callback. The callback receives a
 * nullable value instead of a Result.
 */
package com.seldaro.core.feature.education.network

/**
 * Network interface for Education Management operations
 * 
 * This interface defines all network operations related to education.
 */
interface IEducationNetwork {

    // ================
    // School Operations
    // ================
    
    /**
     * Get school information
     */
    suspend fun getSchoolInfoAsync(request: SchoolRequest): Result<SchoolInfoResponse>
    
    /**
     * Get classes for a school
     */
    suspend fun getSchoolClassesAsync(request: SchoolRequest): Result<SchoolClassesResponse>
    
    /**
     * Get all students in the school
     */
    suspend fun getSchoolStudentsAsync(request: SchoolRequest): Result<SchoolStudentsResponse>
    
    // ================
    // Class Operations
    // ================

    /**
     * Get class information
     */
    suspend fun getClassInfoAsync(request: ClassRequest): Result<ClassInfoResponse>
    
    /**
     * Get students in a class
     */
    suspend fun getClassStudentsAsync(request: ClassRequest): Result<ClassStudentsResponse>

    /**
     * Takes the same ClassRequest as the class info and class student lookups.
     */
    suspend fun getClassScheduleAsync(request: ClassRequest): Result<ClassScheduleResponse>

    // ================
    // Grade and Exam Operations
    // ================

    suspend fun createGradeAsync(request: GradeRequest): Result<GradeResponse>

    /**
     * Exam creation takes CreateExamRequest, a different request type from the one grade creation
     * uses.
     */
    suspend fun createExamAsync(request: CreateExamRequest): Result<ExamResponse>

    /**
     * ReplaceWith rewrites only the call. A caller moving to the Async form must also stop using
     * the onResult callback and handle the returned Result instead.
     */
    @Deprecated("Use getSchoolInfoAsync", ReplaceWith("getSchoolInfoAsync(request)"))
    suspend fun getSchoolInfo(request: SchoolRequest, onResult: (SchoolInfoResponse?) -> Unit)

    @Deprecated("Use getSchoolClassesAsync", ReplaceWith("getSchoolClassesAsync(request)"))
    suspend fun getSchoolClasses(request: SchoolRequest, onResult: (SchoolClassesResponse?) -> Unit)

    @Deprecated("Use getSchoolStudentsAsync", ReplaceWith("getSchoolStudentsAsync(request)"))
    suspend fun getSchoolStudents(request: SchoolRequest, onResult: (SchoolStudentsResponse?) -> Unit)

    @Deprecated("Use getClassInfoAsync", ReplaceWith("getClassInfoAsync(request)"))
    suspend fun getClassInfo(request: ClassRequest, onResult: (ClassInfoResponse?) -> Unit)

    @Deprecated("Use getClassStudentsAsync", ReplaceWith("getClassStudentsAsync(request)"))
    suspend fun getClassStudents(request: ClassRequest, onResult: (ClassStudentsResponse?) -> Unit)

    @Deprecated("Use getClassScheduleAsync", ReplaceWith("getClassScheduleAsync(request)"))
    suspend fun getClassSchedule(request: ClassRequest, onResult: (ClassScheduleResponse?) -> Unit)

    /**
     * The callback here gets a String rather than a GradeResponse, so code moved to
     * createGradeAsync gets a different type back.
     */
    @Deprecated("Use createGradeAsync", ReplaceWith("createGradeAsync(request)"))
    suspend fun createGrade(request: GradeRequest, onResult: (String?) -> Unit)

    /**
     * As with createGrade, the callback yields a String, whereas createExamAsync returns an
     * ExamResponse.
     */
    @Deprecated("Use createExamAsync", ReplaceWith("createExamAsync(request)"))
    suspend fun createExam(request: CreateExamRequest, onResult: (String?) -> Unit)
}
