/*
 * Checks SegmentParser on card lines that are not matches. classify returns a kind key, the
 * wrestler names and a topic, or null, and describe turns a parsed segment into a Spanish
 * sentence. Helper d parses with source "WWE" and an optional list of event names, then describes
 * the result. Its !! makes any line that fails to parse throw and fail the test.
 */
package com.obrebex.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SegmentParserTest {
    private fun d(text: String, events: List<String> = emptyList()) =
        SegmentParser.describe(SegmentParser.parse(text, "WWE", events)!!)

    @Test fun classifyFindsKindNamesAndTopic() {
        val c = SegmentParser.classify("Contract signing for Cody Rhodes vs. John Cena.")!!
        assertEquals("contract", c.key)
        assertEquals(listOf("Cody Rhodes", "John Cena"), c.names)
        assertEquals("Cody Rhodes vs. John Cena", c.topic)
        val f = SegmentParser.classify("John Cena's last time in Boston")!!
        // The possessive "last time in" wording gives the farewell kind, with the owner as the
        // name and the place as the topic.
        assertEquals(SegmentParser.Parsed("farewell", listOf("John Cena"), "Boston"), f)
        assertEquals(listOf("WWE"), SegmentParser.parse("Brock Lesnar returns", "WWE")!!.sources)
    }

    @Test fun classifyRejectsMatchesAndPastEvents() {
        // null is returned when the text contains a match, uses a past-tense action such as
        // "attacked", or is itself a match.
        assertNull(SegmentParser.classify("Cody Rhodes will address Drew McIntyre vs. Randy Orton"))
        assertNull(SegmentParser.classify("Brock Lesnar returns and attacked Cody Rhodes"))
        assertNull(SegmentParser.classify("Roman Reigns vs. Solo Sikoa"))
    }

    @Test fun describeEachKind() {
        assertEquals("Firma de contrato para la lucha Cody Rhodes vs. John Cena", d("Contract signing for Cody Rhodes vs. John Cena"))
        // With no wrestlers named, the championship becomes the topic, introduced by "por el".
        assertEquals("Firma de contrato para la lucha por el WWE Championship",
            d("Contract signing for the WWE Championship"))
        // Two names are joined with "y" in the face-to-face sentence.
        assertEquals("Cara a cara entre Gunther y Jey Uso", d("Gunther and Jey Uso come face to face"))
        assertEquals("Miz TV con Cody Rhodes", d("Miz TV with special guest Cody Rhodes"))
        assertEquals("Entrevista a Jade Cargill", d("Jade Cargill sits down for an interview"))
        assertEquals("Celebración de Jey Uso por el World Heavyweight Championship",
            d("Jey Uso will celebrate his World Heavyweight Championship win"))
        assertEquals("Homenaje a Hulk Hogan", d("A tribute to Hulk Hogan"))
        assertEquals("Despedida de John Cena en Boston", d("John Cena's last time in Boston"))
        // "WrestleMania" is passed in the event list and appears as the promo's topic.
        assertEquals("Promo de Cody Rhodes sobre WrestleMania", d("Cody Rhodes will speak about WrestleMania", listOf("WrestleMania")))
        assertEquals("Anuncio de Triple H", d("Triple H will make a major announcement"))
        // With no opponent named, the sentence says the rival is still to be announced.
        assertEquals("Rey Mysterio luchará (rival por anunciar)", d("Rey Mysterio in action"))
        assertEquals("Regreso de Brock Lesnar", d("Brock Lesnar returns"))
        assertEquals("Stephanie McMahon estará en el show", d("Stephanie McMahon will appear"))
    }
}
