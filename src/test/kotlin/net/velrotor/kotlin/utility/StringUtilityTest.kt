/*
 * Tests three string helpers. separatedKorean spells Hangul syllables as their jamo, so a partly
 * typed syllable is still a prefix. sqlBinded replaces :name placeholders with quoted values.
 * parseResponse turns a nullable reply into a result that carries either a value or the cause of
 * failure.
 */
package net.velrotor.kotlin.utility

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StringUtilityTest {
    @Test
    fun separatedKoreanSplitsSyllablesSoThatATypedPrefixMatches() {
        assertEquals("ㄱㅏㅇㄴㅏㅁㅇㅕㄱ", "강남역".separatedKorean)
        // compound vowels and finals split into their parts, other characters stay
        assertEquals("ㄱㅗㅏㄷㅏㄹㄱ 12ㅂㅓㄴ", "과닭 12번".separatedKorean)
        // 고 is ㄱㅗ, a prefix of 과's ㄱㅗㅏ. In the same way, 달's ㄷㅏㄹ is a prefix of 닭's ㄷㅏㄹㄱ.
        assertTrue("과천".separatedKorean.startsWith("고".separatedKorean))
        assertTrue("닭갈비".separatedKorean.startsWith("달".separatedKorean))
        // already separated text is left as it is
        assertEquals("ㄱㅏ", "가".separatedKorean.separatedKorean)
    }

    @Test
    fun sqlBindedQuotesValuesAndPutsSubSQLInAsItIs() {
        // :ab is replaced whole, not as :a followed by b. The newline becomes a space, the quote
        // in it's is doubled, null becomes NULL, and the SubSQL text is inserted as it is.
        val sql = "SELECT * FROM t R\nWHERE a = :a AND b = :ab AND c = :c :extra".sqlBinded(mapOf(
            "a" to "it's",
            "ab" to 3,
            "c" to null,
            "extra" to SubSQL("AND d IN (1, 2)")
        ))
        assertEquals("SELECT * FROM t R WHERE a = 'it''s' AND b = 3 AND c = NULL AND d IN (1, 2)", sql)
    }

    @Test
    fun parseResponseKeepsTheCausesOfFailure() {
        val failure = UnknownHTTPException()
        // A given cause is kept as the exception when there is no reply.
        assertEquals(failure, null.parseResponse<String>(failure).exception)
        // With no reply and no cause, the exception is still UnknownHTTPException.
        assertTrue(null.parseResponse<String>(null).exception is UnknownHTTPException)
        assertEquals(2, "{\"a\": 2}".parseResponse<com.google.gson.JsonObject>(null).value!!["a"].asInt)
        // JSON of the wrong shape gives a null value.
        assertNull("[1]".parseResponse<com.google.gson.JsonObject>(null).value)
        assertTrue("<a>".parseResponse<org.w3c.dom.Document>(null).exception is XMLException)
    }
}
