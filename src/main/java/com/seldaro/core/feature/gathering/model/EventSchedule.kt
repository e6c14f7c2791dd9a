package com.seldaro.core.feature.gathering.model

/** 모임 일정의 "날짜" 키. date 가 있으면 date, 없으면 startTime 을 쓴다. */
val GatheringEvent.scheduleDayKey: Long
    get() = if (date > 0) date else startTime

// 각 단계는 앞 단계가 같을 때만 다음 기준으로 비교한다.
private val dayKeyOrder = Comparator<GatheringEvent> { a, b -> compareValues(a.scheduleDayKey, b.scheduleDayKey) }

/**
 * Within one day key, events with a positive startTime come before those with zero or negative.
 */
private val startedFirstOrder = Comparator<GatheringEvent> { a, b ->
    dayKeyOrder.compare(a, b).takeIf { it != 0 } ?: compareValues(
        if (a.startTime > 0) 0 else 1,
        if (b.startTime > 0) 0 else 1,
    )
}

/**
 * A non-positive startTime counts as Long.MAX_VALUE, so times 0 and 900 order as 900 first.
 */
private val startTimeOrder = Comparator<GatheringEvent> { a, b ->
    startedFirstOrder.compare(a, b).takeIf { it != 0 } ?: compareValues(
        if (a.startTime > 0) a.startTime else Long.MAX_VALUE,
        if (b.startTime > 0) b.startTime else Long.MAX_VALUE,
    )
}

/**
 * Names compare lowercased, so "b" and "B" tie and fall through to id.
 */
private val nameOrder = Comparator<GatheringEvent> { a, b ->
    startTimeOrder.compare(a, b).takeIf { it != 0 } ?: compareValues(a.name.lowercase(), b.name.lowercase())
}

/**
 * 모임 탭 일정 목록 정렬: 1차 날짜 오름차순 → 2차 시작 시간이 있는 일정을 앞에 배치(날짜가 같은 그룹 안에서만, 다른 날짜 사이의
 * 순서는 바꾸지 않는다) → 3차 시작 시간 오름차순 → 4차 이름(case-insensitive) → 5차 id.
 */
val GATHERING_EVENT_SCHEDULE_ORDER: Comparator<GatheringEvent> = Comparator { a, b ->
    nameOrder.compare(a, b).takeIf { it != 0 } ?: compareValues(a.id, b.id)
}

fun List<GatheringEvent>.sortedBySchedule(): List<GatheringEvent> = sortedWith(GATHERING_EVENT_SCHEDULE_ORDER)
