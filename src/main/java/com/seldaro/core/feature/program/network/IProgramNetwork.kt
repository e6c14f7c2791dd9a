/*
 * Declares the program operations as suspend functions that each return a kotlin Result, so
 * callers check success or failure on the returned value. Each operation takes one request object
 * and maps to its own response type, and several operations share request and response types.
 */
package com.seldaro.core.feature.program.network

interface IProgramNetwork {
    suspend fun browseAsync(request: BrowseProgramRequest): Result<ProgramCardListResponse>
    /**
     * getAsync, listStepsAsync, enrollAsync, leaveAsync, capabilitiesAsync and deleteAsync all
     * take the same ProgramIdRequest type.
     */
    suspend fun getAsync(request: ProgramIdRequest): Result<ProgramDetailResponse>
    suspend fun listStepsAsync(request: ProgramIdRequest): Result<ProgramStepListResponse>
    /**
     * enrollAsync and leaveAsync both yield ProgramEnrollmentResponse.
     */
    suspend fun enrollAsync(request: ProgramIdRequest): Result<ProgramEnrollmentResponse>
    suspend fun leaveAsync(request: ProgramIdRequest): Result<ProgramEnrollmentResponse>
    suspend fun enrollmentsAsync(request: ListEnrollmentsRequest): Result<ProgramEnrolledListResponse>
    suspend fun submitAsync(request: SubmitProofRequest): Result<ProgramSubmissionResponse>
    suspend fun leaderboardAsync(request: LeaderboardRequest): Result<ProgramLeaderboardResponse>
    suspend fun statsAsync(request: ProgramStatsRequest): Result<ProgramStatsResponse>
    suspend fun capabilitiesAsync(request: ProgramIdRequest): Result<ProgramCapabilitiesResponse>
    /**
     * createAsync, updateAsync and publishAsync all yield ProgramResponse.
     */
    suspend fun createAsync(request: CreateProgramRequest): Result<ProgramResponse>
    suspend fun listAsync(request: ListProgramRequest): Result<ProgramListResponse>
    suspend fun updateAsync(request: UpdateProgramRequest): Result<ProgramResponse>
    suspend fun deleteAsync(request: ProgramIdRequest): Result<ProgramAckResponse>
    suspend fun publishAsync(request: PublishProgramRequest): Result<ProgramResponse>
    /**
     * saveStepsAsync yields the same ProgramStepListResponse type as listStepsAsync.
     */
    suspend fun saveStepsAsync(request: SaveStepsRequest): Result<ProgramStepListResponse>
    suspend fun saveUnlocksAsync(request: SaveUnlocksRequest): Result<ProgramUnlockListResponse>
    suspend fun listSubmissionsAsync(request: ListSubmissionsRequest): Result<ProgramSubmissionListResponse>
    /**
     * reviewAsync yields the same ProgramSubmissionResponse type as submitAsync.
     */
    suspend fun reviewAsync(request: ReviewSubmissionRequest): Result<ProgramSubmissionResponse>
}
