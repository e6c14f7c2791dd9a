/*
 * Defines the category id strings and sorts each into one of the eight families through per-family
 * id lists. The lookup map, the known-id set and the lookup helpers are all derived from those
 * lists. FAMILY_OF is built once, when the object is first used, by pairing GatheringFamily.ALL
 * with the lists by position, and KNOWN is simply its key set. normalize, isKnown and familyOf all
 * pass input through the same trim-and-upper-case step, so " wedding " resolves to WEDDING and its
 * family LIFE_EVENTS. Ids in no list, blank strings and null count as unknown and fall to GENERIC
 * rather than failing.
 */
package com.seldaro.core.feature.gathering.model

/**
 * The full category taxonomy.
 *
 * Categories are an OPEN string vocabulary: a category id the app doesn't
 * know must still be usable, and falls to the generic family.
 */
object GatheringCategory {

    // ── 0. Launch-essential ─────────────────────────────────────────────────
    const val WEDDING = "WEDDING"
    /**
     * The section headings group constants for reading only. Family membership comes from the id
     * lists below, so WEDDING, BIRTHDAY and ANNIVERSARY resolve to LIFE_EVENTS even though they
     * sit in the launch block.
     */
    const val BIRTHDAY = "BIRTHDAY"
    const val ANNIVERSARY = "ANNIVERSARY"
    /**
     * The category id CORPORATE resolves to the CORPORATE family because it is listed in
     * CORPORATE_IDS; the two equal strings are separate constants in two objects.
     */
    const val CORPORATE = "CORPORATE"
    /**
     * COLLEGE is placed in EDUCATION_IDS, so familyOf("college") returns EDUCATION.
     */
    const val COLLEGE = "COLLEGE"
    /**
     * CELEBRATION is listed with MEETING and OTHER in GENERIC_IDS, so it is known but shares its
     * family with unknown ids.
     */
    const val CELEBRATION = "CELEBRATION"

    // ── 1. Life Events ──────────────────────────────────────────────────────
    const val ENGAGEMENT = "ENGAGEMENT"
    const val SANGEET_ONLY = "SANGEET_ONLY"
    const val MEHNDI_ONLY = "MEHNDI_ONLY"
    const val RECEPTION_ONLY = "RECEPTION_ONLY"
    const val BACHELOR_PARTY = "BACHELOR_PARTY"
    const val PROPOSAL = "PROPOSAL"
    const val VOW_RENEWAL = "VOW_RENEWAL"
    const val BABY_SHOWER = "BABY_SHOWER"
    const val NAMING_CEREMONY = "NAMING_CEREMONY"
    const val MUNDAN = "MUNDAN"
    const val ANNAPRASHAN = "ANNAPRASHAN"
    const val THREAD_CEREMONY = "THREAD_CEREMONY"
    const val KIDS_PARTY = "KIDS_PARTY"
    const val HOUSEWARMING = "HOUSEWARMING"
    const val RETIREMENT = "RETIREMENT"
    /**
     * Farewells split by list: FAREWELL resolves to LIFE_EVENTS, FAREWELL_CORPORATE to CORPORATE
     * and FAREWELL_SCHOOL to EDUCATION.
     */
    const val FAREWELL = "FAREWELL"
    /**
     * GRADUATION is in LIFE_EVENT_IDS while CONVOCATION is in EDUCATION_IDS, so the two resolve to
     * different families.
     */
    const val GRADUATION = "GRADUATION"
    const val HALF_SAREE = "HALF_SAREE"
    const val BAR_BAT_MITZVAH = "BAR_BAT_MITZVAH"
    const val QUINCEANERA = "QUINCEANERA"
    const val MEMORIAL = "MEMORIAL"
    const val ADOPTION_CELEBRATION = "ADOPTION_CELEBRATION"

    // ── 2. Festivals & Religious ────────────────────────────────────────────
    const val DIWALI = "DIWALI"
    const val HOLI = "HOLI"
    const val EID = "EID"
    const val NAVRATRI_GARBA = "NAVRATRI_GARBA"
    const val DURGA_PUJA = "DURGA_PUJA"
    const val GANESH_CHATURTHI = "GANESH_CHATURTHI"
    const val CHRISTMAS = "CHRISTMAS"
    const val NEW_YEAR = "NEW_YEAR"
    const val ONAM = "ONAM"
    const val PONGAL_SANKRANTI = "PONGAL_SANKRANTI"
    const val LOHRI = "LOHRI"
    const val BAISAKHI = "BAISAKHI"
    const val RAKSHA_BANDHAN = "RAKSHA_BANDHAN"
    const val KARVA_CHAUTH = "KARVA_CHAUTH"
    /**
     * PUJA and DURGA_PUJA are both in FESTIVAL_IDS; each id is looked up as a whole string, never
     * by prefix or substring.
     */
    const val PUJA = "PUJA"
    const val CHURCH_EVENT = "CHURCH_EVENT"
    const val GURUDWARA_EVENT = "GURUDWARA_EVENT"
    const val MOSQUE_EVENT = "MOSQUE_EVENT"
    const val TEMPLE_EVENT = "TEMPLE_EVENT"
    const val FESTIVAL_GENERIC = "FESTIVAL_GENERIC"

    // ── 3. Corporate & Professional ─────────────────────────────────────────
    const val CONFERENCE = "CONFERENCE"
    const val SUMMIT = "SUMMIT"
    const val SEMINAR = "SEMINAR"
    const val WORKSHOP = "WORKSHOP"
    const val TRAINING = "TRAINING"
    const val WEBINAR = "WEBINAR"
    const val PRODUCT_LAUNCH = "PRODUCT_LAUNCH"
    const val TOWNHALL = "TOWNHALL"
    const val OFFSITE = "OFFSITE"
    const val TEAM_OUTING = "TEAM_OUTING"
    const val TEAM_DINNER = "TEAM_DINNER"
    const val AWARD_NIGHT = "AWARD_NIGHT"
    const val ANNUAL_DAY = "ANNUAL_DAY"
    const val HACKATHON = "HACKATHON"
    const val NETWORKING_MIXER = "NETWORKING_MIXER"
    const val TRADE_SHOW = "TRADE_SHOW"
    /**
     * EXHIBITION resolves to CORPORATE, while ART_EXHIBITION resolves to ARTS_AND_ENTERTAINMENT.
     */
    const val EXHIBITION = "EXHIBITION"
    const val INVESTOR_MEET = "INVESTOR_MEET"
    const val BOARD_MEETING = "BOARD_MEETING"
    const val CUSTOMER_EVENT = "CUSTOMER_EVENT"
    const val PRESS_EVENT = "PRESS_EVENT"
    const val CSR_DRIVE = "CSR_DRIVE"
    const val FAREWELL_CORPORATE = "FAREWELL_CORPORATE"
    const val ONBOARDING_DAY = "ONBOARDING_DAY"
    const val INAUGURATION = "INAUGURATION"

    // ── 4. Education & School ───────────────────────────────────────────────
    const val COLLEGE_FEST = "COLLEGE_FEST"
    const val SCHOOL_ANNUAL_DAY = "SCHOOL_ANNUAL_DAY"
    const val CONVOCATION = "CONVOCATION"
    const val ORIENTATION = "ORIENTATION"
    const val ALUMNI_MEET = "ALUMNI_MEET"
    /**
     * REUNION belongs to EDUCATION, whereas REUNION_FAMILY belongs to COMMUNITY_AND_SOCIAL.
     */
    const val REUNION = "REUNION"
    const val SPORTS_MEET = "SPORTS_MEET"
    const val SCIENCE_FAIR = "SCIENCE_FAIR"
    const val DEBATE_MUN = "DEBATE_MUN"
    const val INTER_COLLEGE_COMPETITION = "INTER_COLLEGE_COMPETITION"
    const val GUEST_LECTURE = "GUEST_LECTURE"
    const val PARENT_TEACHER_MEET = "PARENT_TEACHER_MEET"
    const val FAREWELL_SCHOOL = "FAREWELL_SCHOOL"
    const val PROM_FORMAL = "PROM_FORMAL"
    const val SCHOOL_TRIP = "SCHOOL_TRIP"
    /**
     * CAMP resolves to EDUCATION and CAMPING to SPORTS_AND_RECREATION; SCHOOL_TRIP and TRIP split
     * the same way.
     */
    const val CAMP = "CAMP"

    // ── 5. Community & Social ───────────────────────────────────────────────
    const val REUNION_FAMILY = "REUNION_FAMILY"
    const val GET_TOGETHER = "GET_TOGETHER"
    const val HOUSE_PARTY = "HOUSE_PARTY"
    const val DINNER_PARTY = "DINNER_PARTY"
    const val POTLUCK = "POTLUCK"
    const val PICNIC = "PICNIC"
    const val BRUNCH = "BRUNCH"
    const val KITTY_PARTY = "KITTY_PARTY"
    const val SOCIETY_MEET = "SOCIETY_MEET"
    const val CLUB_MEETUP = "CLUB_MEETUP"
    const val HOBBY_MEETUP = "HOBBY_MEETUP"
    const val BOOK_CLUB = "BOOK_CLUB"
    const val SUPPORT_GROUP = "SUPPORT_GROUP"
    const val VOLUNTEER_DRIVE = "VOLUNTEER_DRIVE"
    const val FUNDRAISER = "FUNDRAISER"
    const val CHARITY_GALA = "CHARITY_GALA"
    const val BLOOD_DONATION_CAMP = "BLOOD_DONATION_CAMP"
    const val HEALTH_CAMP = "HEALTH_CAMP"
    const val CLEANUP_DRIVE = "CLEANUP_DRIVE"
    const val POLITICAL_RALLY = "POLITICAL_RALLY"
    const val RELIGIOUS_PROCESSION = "RELIGIOUS_PROCESSION"
    const val COMMUNITY_FAIR = "COMMUNITY_FAIR"

    // ── 6. Sports & Recreation ──────────────────────────────────────────────
    const val SPORTS_TOURNAMENT = "SPORTS_TOURNAMENT"
    const val CRICKET_MATCH = "CRICKET_MATCH"
    const val MARATHON_RUN = "MARATHON_RUN"
    const val CYCLING_RIDE = "CYCLING_RIDE"
    const val TREK = "TREK"
    const val TRIP = "TRIP"
    const val ROAD_TRIP = "ROAD_TRIP"
    const val CAMPING = "CAMPING"
    const val YOGA_RETREAT = "YOGA_RETREAT"
    const val FITNESS_CHALLENGE = "FITNESS_CHALLENGE"
    const val ESPORTS_TOURNAMENT = "ESPORTS_TOURNAMENT"
    const val GAME_NIGHT = "GAME_NIGHT"
    const val WATCH_PARTY = "WATCH_PARTY"

    // ── 7. Arts & Entertainment ─────────────────────────────────────────────
    const val CONCERT = "CONCERT"
    const val DJ_NIGHT = "DJ_NIGHT"
    const val OPEN_MIC = "OPEN_MIC"
    const val THEATRE_PLAY = "THEATRE_PLAY"
    const val DANCE_RECITAL = "DANCE_RECITAL"
    const val ART_EXHIBITION = "ART_EXHIBITION"
    const val FILM_SCREENING = "FILM_SCREENING"
    const val COMEDY_SHOW = "COMEDY_SHOW"
    const val FASHION_SHOW = "FASHION_SHOW"
    const val FOOD_FESTIVAL = "FOOD_FESTIVAL"
    const val POP_UP_MARKET = "POP_UP_MARKET"
    /**
     * LAUNCH_PARTY is in ARTS_IDS while PRODUCT_LAUNCH is in CORPORATE_IDS, so the two launch ids
     * resolve to different families.
     */
    const val LAUNCH_PARTY = "LAUNCH_PARTY"

    // ── Generic ─────────────────────────────────────────────────────────────
    const val MEETING = "MEETING"

    /** Unspecified — never leaves a category blank. */
    const val OTHER = "OTHER"

    // ── Per-family id lists. ──

    private val LIFE_EVENT_IDS = listOf(
        WEDDING, ENGAGEMENT, SANGEET_ONLY, MEHNDI_ONLY, RECEPTION_ONLY,
        BACHELOR_PARTY, PROPOSAL, ANNIVERSARY, VOW_RENEWAL,
        BABY_SHOWER, NAMING_CEREMONY, MUNDAN, ANNAPRASHAN, THREAD_CEREMONY,
        BIRTHDAY, KIDS_PARTY, HOUSEWARMING,
        RETIREMENT, FAREWELL, GRADUATION, HALF_SAREE,
        BAR_BAT_MITZVAH, QUINCEANERA, MEMORIAL, ADOPTION_CELEBRATION
    )

    /**
     * Order within a list only sets the insertion order of FAMILY_OF and KNOWN; lookups by id do
     * not depend on it.
     */
    private val FESTIVAL_IDS = listOf(
        DIWALI, HOLI, EID, NAVRATRI_GARBA, DURGA_PUJA, GANESH_CHATURTHI,
        CHRISTMAS, NEW_YEAR, ONAM, PONGAL_SANKRANTI, LOHRI, BAISAKHI,
        RAKSHA_BANDHAN, KARVA_CHAUTH, PUJA,
        CHURCH_EVENT, GURUDWARA_EVENT, MOSQUE_EVENT, TEMPLE_EVENT,
        FESTIVAL_GENERIC
    )

    /**
     * A constant missing from every list is absent from FAMILY_OF and KNOWN. isKnown then returns
     * false for it and familyOf returns GENERIC, just as for a misspelt id.
     */
    private val CORPORATE_IDS = listOf(
        CORPORATE, CONFERENCE, SUMMIT, SEMINAR, WORKSHOP, TRAINING, WEBINAR,
        PRODUCT_LAUNCH, TOWNHALL, OFFSITE,
        TEAM_OUTING, TEAM_DINNER, AWARD_NIGHT, ANNUAL_DAY, HACKATHON,
        NETWORKING_MIXER, TRADE_SHOW, EXHIBITION,
        INVESTOR_MEET, BOARD_MEETING, CUSTOMER_EVENT, PRESS_EVENT, CSR_DRIVE,
        FAREWELL_CORPORATE, ONBOARDING_DAY, INAUGURATION
    )

    /**
     * Ids must not repeat across lists. put overwrites, so a repeated id would silently take the
     * family of whichever list comes later in the zip.
     */
    private val EDUCATION_IDS = listOf(
        COLLEGE, COLLEGE_FEST, SCHOOL_ANNUAL_DAY, CONVOCATION, ORIENTATION,
        ALUMNI_MEET, REUNION, SPORTS_MEET, SCIENCE_FAIR, DEBATE_MUN,
        INTER_COLLEGE_COMPETITION, GUEST_LECTURE, PARENT_TEACHER_MEET,
        FAREWELL_SCHOOL, PROM_FORMAL, SCHOOL_TRIP, CAMP
    )

    /**
     * This list holds both social gatherings and drives such as BLOOD_DONATION_CAMP, while
     * CSR_DRIVE sits in CORPORATE_IDS instead.
     */
    private val COMMUNITY_IDS = listOf(
        REUNION_FAMILY, GET_TOGETHER, HOUSE_PARTY, DINNER_PARTY, POTLUCK,
        PICNIC, BRUNCH, KITTY_PARTY, SOCIETY_MEET, CLUB_MEETUP, HOBBY_MEETUP,
        BOOK_CLUB, SUPPORT_GROUP, VOLUNTEER_DRIVE, FUNDRAISER, CHARITY_GALA,
        BLOOD_DONATION_CAMP, HEALTH_CAMP, CLEANUP_DRIVE,
        POLITICAL_RALLY, RELIGIOUS_PROCESSION, COMMUNITY_FAIR
    )

    /**
     * TRIP, ROAD_TRIP and CAMPING are listed here, so outings resolve to SPORTS_AND_RECREATION
     * unless the id is SCHOOL_TRIP.
     */
    private val SPORTS_IDS = listOf(
        SPORTS_TOURNAMENT, CRICKET_MATCH, MARATHON_RUN, CYCLING_RIDE, TREK,
        TRIP, ROAD_TRIP, CAMPING, YOGA_RETREAT, FITNESS_CHALLENGE,
        ESPORTS_TOURNAMENT, GAME_NIGHT, WATCH_PARTY
    )

    private val ARTS_IDS = listOf(
        CONCERT, DJ_NIGHT, OPEN_MIC, THEATRE_PLAY, DANCE_RECITAL,
        ART_EXHIBITION, FILM_SCREENING, COMEDY_SHOW, FASHION_SHOW,
        FOOD_FESTIVAL, POP_UP_MARKET, LAUNCH_PARTY
    )

    /**
     * OTHER is listed here so that isKnown("OTHER") is true. familyOf returns GENERIC both for it
     * and for an unknown id such as "XYZ"; only isKnown tells them apart.
     */
    private val GENERIC_IDS = listOf(CELEBRATION, MEETING, OTHER)

    /** Category id → family key. Derived; the id lists above are the truth. */
    val FAMILY_OF: Map<String, String> =
        buildMap {
            // zip pairs families and lists by position, so this list of eight lists must keep the
            // same order as GatheringFamily.ALL. If the lengths differ, zip stops at the shorter
            // one and drops the extra families or lists without error. The id lists are declared
            // above FAMILY_OF because object properties initialise top to bottom; a list declared
            // after this point would still be null here.
            GatheringFamily.ALL.zip(
                listOf(
                    LIFE_EVENT_IDS, FESTIVAL_IDS, CORPORATE_IDS, EDUCATION_IDS,
                    COMMUNITY_IDS, SPORTS_IDS, ARTS_IDS, GENERIC_IDS
                )
            ).forEach { (family, ids) ->
                ids.forEach { put(it, family) }
            }
        }

    /** Every known category id in the taxonomy. */
    val KNOWN: Set<String> = FAMILY_OF.keys.toSet()

    /**
     * The 6 launch-essential categories.
     */
    val LAUNCH_SET = listOf(WEDDING, BIRTHDAY, ANNIVERSARY, CORPORATE, COLLEGE, CELEBRATION)

    /**
     * Normalises a raw category for lookup: trimmed and upper-cased, null
     * becomes an empty string.
     */
    fun normalize(raw: String?): String = raw?.trim()?.uppercase().orEmpty()

    /** Whether [raw] (after normalisation) is in the taxonomy. */
    fun isKnown(raw: String?): Boolean = KNOWN.contains(normalize(raw))

    /**
     * The family a category id belongs to (normalised first). Unknown ids
     * fall to [GatheringFamily.GENERIC].
     */
    fun familyOf(raw: String?): String = FAMILY_OF[normalize(raw)] ?: GatheringFamily.GENERIC
}
