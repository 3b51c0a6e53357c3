/*
 * Lists the bus service areas as an enum, each with a numeric code, optional city names, a parent
 * State and an optional admin ID, and resolves them from codes, tags or free-text keywords.
 * Display names are built by joining the state's names with the area's own names. matchingLevel
 * ranks how well a search keyword fits an area, and isMatch checks an exact state and city pair.
 * Both fall back to subArea when the area itself does not match. The companion converts stored
 * codes and tags back to entries and supplies a sort order and the list of searchable areas.
 */
package net.velrotor.kotlin.koreabus.model

import java.util.Locale
import net.velrotor.kotlin.utility.noWhitespaces
import net.velrotor.kotlin.utility.separatedKorean
import net.velrotor.kotlin.utility.isEmpty

enum class Area(
    val code: Int = -1,
    val shortName: String? = null,
    val fullName: String? = null,
    val state: State? = null,
    val tagoAdminID: Int? = null
){
    /**
     * Fallback returned by every lookup that finds nothing; with code -1 and no names or state,
     * its tinyName is empty and matchingLevel always returns 0.
     */
    UNKNOWN(),
    /**
     * Code 0 is special: the comparator sorts it first, searchables keeps it, and matchingLevel
     * still returns 0 for it.
     */
    ALL(0, state = State.ALL),
    INCHEON(1, state = State.INCHEON),
    SEOUL(2, state = State.SEOUL),
    GYEONGGI(3, state = State.GYEONGGI),
    CHEONGJU(4, "청주", "청주시", State.CHUNGBUK),
    DAEJEON(5, state = State.DAEJEON),
    BUSAN(6, state = State.BUSAN),
    ULSAN(7, state = State.ULSAN),
    GWANGJU(8, state = State.GWANGJU),
    JEJU(9, state = State.JEJU),
    DAEGU(10, state = State.DAEGU),
    CHEONAN(11, "천안", "천안시", State.CHUNGNAM),
    POHANG(12, "포항", "포항시", State.GYEONGBUK),
    CHUNCHEON(13, "춘천", "춘천시", State.GANGWON),
    CHANGWON(14, "창원", "창원시", State.GYEONGNAM),
    WONJU(15, "원주", "원주시", State.GANGWON),
    GIMHAE(16, "김해", "김해시", State.GYEONGNAM),
    JINJU(17, "진주", "진주시", State.GYEONGNAM),
    SUNCHEON(18, "순천", "순천시", State.JEONNAM),
    YEOSU(19, "여수", "여수시", State.JEONNAM),
    ASAN(20, "아산", "아산시", State.CHUNGNAM),
    GWANGYANG(21, "광양", "광양시", State.JEONNAM),
    GEOJE(22, "거제", "거제시", State.GYEONGNAM),
    JEONJU(23, "전주", "전주시", State.JEONBUK),
    GUMI(24, "구미", "구미시", State.GYEONGBUK),
    GUNSAN(25, "군산", "군산시", State.JEONBUK),
    /**
     * The fifth argument fills tagoAdminID; entries that omit it keep null.
     */
    TONGYEONG(26, "통영", "통영시", State.GYEONGNAM, 383),
    MIRYANG(27, "밀양", "밀양시", State.GYEONGNAM),
    MOKPO(28, "목포", "목포시", State.JEONNAM),
    GYEONGSAN(29, "경산", "경산시", State.GYEONGBUK),
    DAMYANG(30, "담양", "담양", State.JEONNAM),
    NAJU(31, "나주", "나주시", State.JEONNAM),
    SEJONG(32, state = State.SEJONG),
    CHUNGJU(33, "충주", "충주시", State.CHUNGBUK),
    JANGSEONG(34, "장성", "장성군", State.JEONNAM, 342),
    CHILGOK(35, "칠곡", "칠곡군", State.GYEONGBUK),
    HWASUN(36, "화순", "화순군", State.JEONNAM),
    JECHEON(37, "제천", "제천시", State.CHUNGBUK),
    GANGNEUNG(38, "강릉", "강릉시", State.GANGWON),
    GYEONGJU(39, "경주", "경주시", State.GYEONGBUK),
    GIMCHEON(40, "김천", "김천시", State.GYEONGBUK),
    GONGJU(41, "공주", "공주시", State.CHUNGNAM),
    YANGSAN(42, "양산", "양산시", State.GYEONGNAM),
    YEONGJU(43, "영주", "영주시", State.GYEONGBUK, 356),
    GOSEONG(44, "고성", "고성군", State.GANGWON, 266),
    DONGHAE(45, "동해", "동해시", State.GANGWON, 253),
    SAMCHEOK(46, "삼척", "삼척시", State.GANGWON, 256),
    SOKCHO(47, "속초", "속초시", State.GANGWON, 255),
    YANGGU(48, "양구", "양구군", State.GANGWON, 264),
    YEONGWOL(49, "영월", "영월군", State.GANGWON, 259),
    JEONGSEON(50, "정선", "정선군", State.GANGWON, 261),
    CHEOLWON(51, "철원", "철원군", State.GANGWON, 262),
    TAEBAEK(52, "태백", "태백시", State.GANGWON, 254),
    PYEONGCHANG(53, "평창", "평창군", State.GANGWON, 260),
    HONGCHEON(54, "홍천", "홍천군", State.GANGWON, 257),
    HWACHEON(55, "화천", "화천군", State.GANGWON, 263),
    GANGJIN(56, "강진", "강진군", State.JEONNAM, 336),
    YEONGGWANG(57, "영광", "영광군", State.JEONNAM, 341),
    YANGYANG(58, "양양", "양양군", State.GANGWON, 267),
    SUNCHANG(59, "순창", "순창군", State.JEONNAM, 317),
    IKSAN(60, "익산", "익산시", State.JEONBUK, 308),
    IMSIL(61, "임실", "임실군", State.JEONBUK, 316),
    JEONGEUP(62, "정읍", "정읍시", State.JEONBUK, 309),
    NONSAN(63, "논산", "논산시", State.CHUNGNAM, 290),
    BUYEO(64, "부여", "부여군", State.CHUNGNAM, 294),
    INJE(65, "인제", "인제군", State.GANGWON, 265),
    SHINAN(66, "신안", "신안군", State.JEONNAM, 345),
    YEONGAM(67, "영암", "영암군", State.JEONNAM, 338),
    MUAN(68, "무안", "무안군", State.JEONNAM),
    BOSEONG(69, "보성", "보성군", State.JEONNAM),
    HAMPYEONG(70, "함평", "함평군", State.JEONNAM),
    SACHEON(71, "사천", "사천시", State.GYEONGNAM),
    JINAN(72, "진안", "진안군", State.JEONBUK, 313),
    JANGSU(73, "장수", "장수군", State.JEONBUK, 315),
    YEONGCHEON(74, "영천", "영천시", State.GYEONGBUK),
    JINCHEON(75, "진천", "진천군", State.CHUNGBUK, 279),
    DANYANG(76, "단양", "단양군", State.CHUNGBUK, 282),
    EUMSEONG(77, "음성", "음성군", State.CHUNGBUK, 281),
    MUJU(78, "무주", "무주군", State.JEONBUK, 314),
    BUAN(79, "부안", "부안군", State.JEONBUK, 319),
    GOHEUNG(80, "고흥", "고흥군", State.JEONNAM, 332),
    ANDONG(81, "안동", "안동시", State.GYEONGBUK),
    YECHEON(82, "예천", "예천군", State.GYEONGBUK),
    DANGJIN(83, "당진", "당진시", State.CHUNGNAM, 300),
    YEONGDONG(84, "영동", "영동군", State.CHUNGBUK, 277),
    SANGJU(85, "상주", "상주시", State.GYEONGBUK, 358),
    GOCHANG(86, "고창", "고창군", State.JEONBUK, 318),
    GOESAN(87, "괴산", "괴산군", State.CHUNGBUK, 280),
    GIMJE(88, "김제", "김제시", State.JEONBUK, 311),
    GURYE(89, "구례", "구례군", State.JEONNAM, 331),
    JANGHEUNG(90, "장흥", "장흥군", State.JEONNAM, 335),
    HAENAM(91, "해남", "해남군", State.JEONNAM, 337),
    WANDO(92, "완도", "완도군", State.JEONNAM, 343),
    JINDO(93, "진도", "진도군", State.JEONNAM, 344),
    MUNGYEONG(94, "문경", "문경시", State.GYEONGBUK, 359),
    UISEONG(95, "의성", "의성군", State.GYEONGBUK, 362),
    CHEONGDO(96, "청도", "청도군", State.GYEONGBUK, 366),
    GORYEONG(97, "고령", "고령군", State.GYEONGBUK, 367),
    SEONGJU(98, "성주", "성주군", State.GYEONGBUK, 368),
    BONGHWA(99, "봉화", "봉화군", State.GYEONGBUK, 371),
    ULJIN(100, "울진", "울진군", State.GYEONGBUK, 372),
    ULLEUNG(101, "울릉", "울릉군", State.GYEONGBUK, 373),
    UIRYEONG(102, "의령", "의령군", State.GYEONGNAM, 389),
    HAMAN(103, "함안", "함안군", State.GYEONGNAM, 390),
    CHANGNYEONG(104, "창녕", "창녕군", State.GYEONGNAM, 391),
    /**
     * Shares its short and full names with GOSEONG, so only the state tells them apart: isMatch
     * through its state check, and matchingLevel through the state-prefixed display names.
     */
    GOSEONG_GYEONGNAM(105, "고성", "고성군", State.GYEONGNAM, 392),
    NAMHAE(106, "남해", "남해군", State.GYEONGNAM, 393),
    HADONG(107, "하동", "하동군", State.GYEONGNAM, 394),
    SANCHEONG(108, "산청", "산청군", State.GYEONGNAM, 395),
    HAMYANG(109, "함양", "함양군", State.GYEONGNAM, 396),
    GEOCHANG(110, "거창", "거창군", State.GYEONGNAM, 397),
    HAPCHEON(111, "합천", "합천군", State.GYEONGNAM, 398),
    /**
     * Has no code, so it takes the default -1, like UNKNOWN; from(-1) therefore returns UNKNOWN,
     * which is declared first, and searchables leaves this entry out.
     */
    YEONGI(shortName = "연기", fullName = "연기군", state = State.CHUNGNAM),
    ;

    /**
     * Prefers the city's short name and falls back to the state's. It is empty only when both are
     * missing.
     */
    val tinyName: String
        get() = shortName ?: state?.shortName ?: ""

    /**
     * Joins state and city short names with a space, skipping nulls; for state-level areas such as
     * SEOUL this is just the state's short name.
     */
    val shortDisplayName: String
        get() = listOfNotNull(state?.shortName, shortName).joinToString(" ")

    val fullDisplayName: String
        get() = listOfNotNull(state?.fullName, fullName).joinToString (" ")

    val tag: String
        get() = name.lowercase(Locale.ROOT)

    /**
     * Secondary area also tried by matchingLevel and isMatch when this area does not match; only
     * CHUNCHEON and SEJONG have one.
     */
    val subArea: Area?
        get() {
            return when (this) {
                CHUNCHEON -> HONGCHEON
                SEJONG -> YEONGI
                else -> null
            }
        }

    /**
     * For example SEOUL prints as "seoul(2)".
     */
    override fun toString(): String {
        return "${tag}(${code})"
    }

    /**
     * Returns a score where higher means a better fit. Exact equality beats prefix matches, and
     * full display names beat city names, which beat state names. A keyword equal to CHEONGJU's
     * own short name scores 2000. A keyword that is only a prefix of the city name scores 200.
     */
    fun matchingLevel(keyword: String): Int {
        // Covers UNKNOWN, ALL and YEONGI, so they never rank in keyword search.
        if (code <= 0) {
            return 0
        }

        // Every compared string goes through noWhitespaces and separatedKorean, so the comparisons
        // only see those transformed forms.
        val kwd = keyword.noWhitespaces.separatedKorean
        val shortDisplayName = this.shortDisplayName.noWhitespaces.separatedKorean
        val fullDisplayName = this.fullDisplayName.noWhitespaces.separatedKorean
        val shortName = this.shortName?.noWhitespaces?.separatedKorean ?: ""
        val fullName = this.fullName?.noWhitespaces?.separatedKorean ?: ""
        val stateShortName = this.state?.shortName?.separatedKorean ?: ""
        val stateFullName = this.state?.fullName?.separatedKorean ?: ""
        
        return if (kwd == shortDisplayName || kwd == fullDisplayName) {
            3000
        } else if (kwd == shortName || kwd == fullName) {
            2000
        } else if (kwd == stateShortName || kwd == stateFullName) {
            1000
        } else if (shortDisplayName.startsWith(kwd) || fullDisplayName.startsWith(kwd)) {
            300
        } else if (shortName.startsWith(kwd) || fullName.startsWith(kwd)) {
            200
        } else if (stateShortName.startsWith(kwd) || stateFullName.startsWith(kwd)) {
            100
        } else {
            // Passes the already transformed keyword on; CHUNCHEON thus picks up a keyword that
            // only fits HONGCHEON, with HONGCHEON's score.
            subArea?.matchingLevel(kwd) ?: 0
        }
    }

    /**
     * The state name must equal the state's short or full name, or the result is false at once.
     */
    fun isMatch(stateName: String, cityName: String): Boolean {
        if (stateName != state?.shortName && stateName != state?.fullName) {
            return false
        }

        // State-level areas have no city names, so a matching state alone is enough; otherwise the
        // city must equal one of the names exactly.
        if (String.isEmpty(shortName) && String.isEmpty(fullName)) {
            return true
        } else if (cityName == shortName || cityName == fullName) {
            return true
        }

        return subArea?.isMatch(stateName, cityName) ?: false
    }

    companion object {
        @JvmStatic
        fun from(code: Int?): Area {
            // A null code matches nothing and yields UNKNOWN; with duplicate codes the first
            // declared entry wins.
            return values().firstOrNull { code?.let { c -> it.code == c } ?: false } ?: UNKNOWN
        }

        fun from(tag: String): Area {
            // Comparison ignores case and surrounding spaces on both sides, so " Seoul " resolves
            // to SEOUL.
            return values().firstOrNull { it.tag.lowercase(Locale.ROOT).trim() == tag.lowercase(Locale.ROOT).trim() } ?: UNKNOWN
        }
        
        fun fromTags(tags: Collection<String>): List<Area> {
            // Keeps UNKNOWN for unknown tags, so the result has the same length and order as the
            // input.
            return tags.map { from(it) }
        }

        fun fromCodes(codes: Collection<Int>): List<Area> {
            // Unlike fromTags, this drops codes that resolve to UNKNOWN, so the result can be
            // shorter than the input.
            return codes.map { from(it) }.filterNot { it == UNKNOWN }
        }
        
        // Code 0 sorts first; otherwise by state level, then by display name
        val comparator: Comparator<Area> = Comparator { area1, area2 ->
            if (area1.code == 0) {
                -1
            } else if (area2.code == 0) {
                1
            } else {
                val state1 = area1.state
                val state2 = area2.state
                // An area without a state, such as UNKNOWN, counts as equal to anything that is
                // not code 0.
                if (state1 == null || state2 == null) {
                    0
                } else {
                    // A lower state level sorts first; areas in the same state fall back to
                    // comparing their short display names as strings.
                    val diff = state1.level - state2.level
                    if (diff == 0) {
                        area1.shortDisplayName.compareTo(area2.shortDisplayName)
                    } else {
                        diff
                    }
                }
            }
        }

        /**
         * Excludes the entries with code -1 (UNKNOWN and YEONGI) and keeps ALL.
         */
        val searchables: List<Area> get() = values().filter { it.code >= 0 }
    }
}
