/*
 * Checks MatchParser.parse on card titles, with an optional detail string. It asserts the sides,
 * format label, championship, stipulation and sources that the parser derives, and also covers
 * normalizeName and sameMatch. Every parse goes through the helper p, which passes "WWE" as the
 * source label.
 */
package com.obrebex.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MatchParserTest {
    private fun p(title: String, detail: String? = null) = MatchParser.parse(title, detail, "WWE")

    @Test fun singlesWithChampionAndTitle() {
        val m = p("Roman Reigns (c) vs. Drew McIntyre, Singles Match for the WWE Undisputed Championship")
        assertTrue(m.isMatch)
        // The "(c)" marker is stripped from the name and becomes the champion flag of the first
        // side, and a lone wrestler's side has a null team name.
        assertEquals(listOf(Side(listOf("Roman Reigns"), null, true), Side(listOf("Drew McIntyre"))), m.sides)
        assertEquals("1 vs 1", m.format)
        assertEquals("WWE Undisputed Championship", m.championship)
        assertNull(m.stipulation)
        assertEquals(listOf("WWE"), m.sources)
    }

    @Test fun teamsTriosAndUndeterminedSides() {
        val tag = p("The Judgment Day (Finn Bálor & JD McDonagh) vs. The War Raiders (Erik & Ivar) for the World Tag Team Championship")
        // A team name followed by parenthesised members becomes the side's team, with the members
        // as its names; two names per side gives "2 vs 2".
        assertEquals(Side(listOf("Finn Bálor", "JD McDonagh"), "The Judgment Day"), tag.sides[0])
        assertEquals(Side(listOf("Erik", "Ivar"), "The War Raiders"), tag.sides[1])
        assertEquals("2 vs 2", tag.format)
        assertEquals("World Tag Team Championship", tag.championship)

        // The stipulation is taken from the detail argument, and the format is counted from the
        // names, three per side.
        val trios = p("Finn Bálor, JD McDonagh & Dominik Mysterio vs. Sami Zayn, Jey Uso & Penta in a Six-Man Tag Team Match", "Street Fight")
        assertEquals(listOf("Sami Zayn", "Jey Uso", "Penta"), trios.sides[1].names)
        assertEquals("3 vs 3", trios.format)
        assertEquals("Street Fight", trios.stipulation)

        val tba = p("Jey Uso vs. Mystery Opponent")
        // The unnamed opponent becomes a side with no names and the placeholder team "Por
        // anunciar".
        assertEquals(Side(emptyList(), "Por anunciar"), tba.sides[1])
    }

    @Test fun multiWayFormatsAndStipulations() {
        val tt = p("Becky Lynch vs. Lyra Valkyria vs. Bayley for the Women's Intercontinental Championship")
        // Three sides produce "Triple Threat", and four produce "Fatal 4-Way" below.
        assertEquals("Triple Threat", tt.format)
        assertEquals("Women's Intercontinental Championship", tt.championship)

        val f4 = p("Seth Rollins vs. Bron Breakker vs. LA Knight vs. Sami Zayn in a Tables, Ladders and Chairs Match")
        assertEquals(4, f4.sides.size)
        assertEquals("Fatal 4-Way", f4.format)
        assertEquals("TLC", f4.stipulation)

        // A detail holding two stipulations with no separator comes back as both, joined by a
        // comma, with "Match" dropped.
        assertEquals("Steel Cage, Last Man Standing", p("Gunther vs. Goldberg", "Steel Cage Last Man Standing Match").stipulation)

        // A title with no "vs." still counts as a match here: the count prefix becomes the format
        // and the rest becomes the stipulation.
        val rumble = p("30-Woman Royal Rumble Match")
        assertTrue(rumble.isMatch)
        assertEquals("30-Woman", rumble.format)
        assertEquals("Royal Rumble", rumble.stipulation)

        // The prefix before the colon becomes the Spanish stipulation and is kept out of the first
        // name; "Contender" does not yield a championship.
        val contender = p("#1 Contender's Match: Rhea Ripley vs. Iyo Sky")
        assertEquals(listOf("Rhea Ripley"), contender.sides[0].names)
        assertEquals("#1 Contendiente", contender.stipulation)
        assertNull(contender.championship)
    }

    @Test fun announcementIsPlainSegment() {
        // Without "vs." this announcement stays a plain segment, with no sides and its title kept
        // word for word.
        val m = p("Damian Priest to fight AJ Styles for the title")
        assertFalse(m.isMatch)
        assertTrue(m.sides.isEmpty())
        assertEquals("Damian Priest to fight AJ Styles for the title", m.title)
    }

    @Test fun normalizeNameAndSameMatch() {
        // Names are lower-cased, accents and apostrophes (including the typographic one) are
        // removed, runs of spaces become one hyphen, and outer spaces and the final period are
        // dropped.
        assertEquals("finn-balor", MatchParser.normalizeName("Finn Bálor"))
        assertEquals("jevon-evans", MatchParser.normalizeName("Je\u2019Von Evans"))
        assertEquals("rey-mysterio-jr", MatchParser.normalizeName(" Rey  Mysterio Jr. "))
        // sameMatch ignores the order of the sides and the added championship, but different
        // wrestlers make different matches.
        assertTrue(MatchParser.sameMatch(p("Cody Rhodes vs. John Cena"), p("John Cena vs. Cody Rhodes for the WWE Championship")))
        assertFalse(MatchParser.sameMatch(p("Cody Rhodes vs. John Cena"), p("Randy Orton vs. Drew McIntyre")))
    }
}
