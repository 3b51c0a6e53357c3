/*
 * Pins the scores of Area.matchingLevel: 3000 for province and city, 2000 for the city, 1000 for
 * the province, 300 and 200 for partial prefixes, and 0 for no match or for Area.ALL.
 */
package net.velrotor.kotlin.koreabus.model

import org.junit.Assert.assertEquals
import org.junit.Test

class AreaTest {
    @Test
    fun matchingLevelRanksExactBeforePrefixAndCityBeforeState() {
        assertEquals(3000, Area.CHEONGJU.matchingLevel("충북 청주"))
        assertEquals(2000, Area.CHEONGJU.matchingLevel("청주시"))
        assertEquals(1000, Area.CHEONGJU.matchingLevel("충청북도"))
        assertEquals(300, Area.CHEONGJU.matchingLevel("충북처"))
        assertEquals(200, Area.CHEONGJU.matchingLevel("처"))
        assertEquals(0, Area.CHEONGJU.matchingLevel("부산"))
        assertEquals(0, Area.ALL.matchingLevel("전체"))
    }
}
