/*
 * Declares the education pack: seven tool specs over the student roster, attendance registers,
 * exams and pending fees, one prompt, and the manifest that wraps them, all built anew by
 * educationPackManifest. Six tools are read-only, and every tool names a scope, so no tool here is
 * reachable without one. requiredScopes lists exactly the five scopes the tools use, and a scope
 * added to a tool belongs there too.
 */
package com.seldaro.ai.packs

/**
 * The Education domain pack: the AI-facing tools of the school's `/api/ai/edu/v1` HTTP API, with one
 * mutating verb behind a WRITE scope.
 *
 * Each tool is an HTTP method plus a path relative to [DomainPackManifest.basePath] ("/api/ai/edu/v1").
 */
const val EDUCATION_PACK_CREDENTIAL_KEY = "pack_education_api_key"

/**
 * Like the commerce builder, this returns a new manifest with new lists on each call, and nothing
 * is cached.
 */
fun educationPackManifest(): DomainPackManifest {
    // The attendance reader takes classId as a query parameter, while the writer takes classroomId
    // in the body; the names enter the schema verbatim, so changing either renames what the model
    // must send. The edu_get_attendance schema requires [classId, date], and the mark tool's
    // requires [classroomId, date, records]. records is typed array, and toInputSchema emits only
    // that type with no item schema, so the entry shape reaches the model solely through the
    // description text.
    val tools = listOf(
        PackToolSpec("edu_list_students", "List the school's student roster (name, roll number, classroom, status), paginated and business-scoped. PII-minimal rows: no birth dates, addresses, or contact details.", "GET", "/students",
            queryParams = listOf(PackParamSpec("classId", "string", description = "Optional classroom id filter"),
                PackParamSpec("page", "integer", description = "Zero-based page index (default 0)"),
                PackParamSpec("limit", "integer", description = "Items per page, 1-100 (default 20)"),
                PackParamSpec("search", "string", description = "Case-insensitive name or roll-number filter")),
            requiredScope = "READ_STUDENTS", readOnly = true),
        PackToolSpec("edu_get_student", "Get one student's detail by id, including parent contact for fee follow-ups. Handle with discretion — this is a minor's record.", "GET", "/students/{studentId}",
            pathParams = listOf(PackParamSpec("studentId", "string", true, "Student id")),
            requiredScope = "READ_STUDENTS", readOnly = true),
        PackToolSpec("edu_get_attendance", "Get one classroom's attendance register for a day, with present/absent/late/excused counts.", "GET", "/attendance",
            queryParams = listOf(PackParamSpec("classId", "string", true, "Classroom id"),
                PackParamSpec("date", "string", true, "Attendance date (e.g. 2026-06-07)")),
            requiredScope = "READ_ATTENDANCE", readOnly = true),
        PackToolSpec("edu_mark_attendance", "MUTATING: mark a classroom's attendance register for a day. Summarize the classroom, date, and per-status counts and get user approval before calling.", "POST", "/attendance/mark",
            bodyParams = listOf(PackParamSpec("classroomId", "string", true, "Classroom id"),
                PackParamSpec("date", "string", true, "Attendance date (e.g. 2026-06-07)"),
                PackParamSpec("records", "array", true, "Attendance entries: array of objects, each {\"studentId\": string, \"status\": \"PRESENT\"|\"ABSENT\"|\"LATE\"|\"EXCUSED\", \"remarks\": string (optional)}"),
                PackParamSpec("markedBy", "string", description = "Optional identifier of who marked the register"),
                PackParamSpec("schoolId", "string", description = "Optional school id")),
            requiredScope = "WRITE_ATTENDANCE", readOnly = false),
        PackToolSpec("edu_list_exams", "List the school's exams (name, type, date, classroom, total/passing marks).", "GET", "/exams",
            queryParams = listOf(PackParamSpec("classId", "string", description = "Optional classroom id filter")),
            requiredScope = "READ_EXAMS", readOnly = true),
        PackToolSpec("edu_exam_results", "Get the results entered for one exam: per-student marks, percentage, grade, rank, and published state.", "GET", "/exams/{examId}/results",
            pathParams = listOf(PackParamSpec("examId", "string", true, "Exam id")),
            requiredScope = "READ_EXAMS", readOnly = true),
        PackToolSpec("edu_outstanding_fees", "List pending fee payments (amount, late fee, discount, period) with a total outstanding sum. Start here for fee follow-ups.", "GET", "/fees/outstanding",
            queryParams = listOf(PackParamSpec("studentId", "string", description = "Optional filter to one student's pending fees")),
            requiredScope = "READ_FEES", readOnly = true),
    )

    // The prompt names edu_get_attendance, edu_outstanding_fees and edu_list_exams as literal
    // text. Nothing here links those strings to the tool list, so they must be kept in step with
    // any rename by hand.
    val prompts = listOf(
        PackPromptSpec(
            "school-daily-review",
            "Morning school review: yesterday's attendance gaps, outstanding fees, upcoming exams.",
            "Review the school: pull yesterday's attendance for each classroom (edu_get_attendance) and flag absences, list outstanding fees (edu_outstanding_fees) that need parent follow-up, and summarize upcoming exams (edu_list_exams). Propose next actions but do not mark attendance without confirmation, and keep student details to the minimum needed.",
        ),
    )

    // domain is "edu" while id is "education", so the two fields are not interchangeable.
    // credentialKey takes EDUCATION_PACK_CREDENTIAL_KEY, a different string from the commerce
    // pack's, and baseUrlKey differs from the commerce prefix, so the two packs share no endpoint
    // prefix or credential key.
    return DomainPackManifest(
        id = "education",
        version = "1.0.0",
        displayName = "Education",
        description = "Operate a Larkmoor School through the governed AI education gateway: review the student roster, daily attendance registers, exams and results, and outstanding fees. The single mutating call (marking attendance) requires your approval and a key minted with the WRITE_ATTENDANCE scope.",
        domain = "edu",
        baseUrlKey = "/api/ai/edu/v1",
        authHeader = "X-API-Key",
        credentialKey = EDUCATION_PACK_CREDENTIAL_KEY,
        tools = tools,
        prompts = prompts,
        requiredScopes = listOf("READ_STUDENTS", "READ_ATTENDANCE", "WRITE_ATTENDANCE", "READ_EXAMS", "READ_FEES"),
    )
}
