/*
 * Tests WweSource's readers of wwe.com pages against saved copies in src/test/resources/wwe-pages.
 * One StubServer serves them for the whole class. "sources.base" is set before the first test and
 * cleared after the last, so every fetch in between goes to the stub. The air-time, slug, name and
 * episode-URL helpers are called directly and need no page.
 */
package com.obrebex.app.data

import com.obrebex.app.stubs.StubServer
import java.io.File
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test

class WweSourceTest {
    companion object {
        /**
         * One server is shared by all tests; the class-level hooks start and stop it.
         */
        private val server = StubServer(File("src/test/resources/wwe-pages"))

        @BeforeClass @JvmStatic fun start() { System.setProperty("sources.base", server.start()) }

        @AfterClass @JvmStatic fun stop() { server.stop(); System.clearProperty("sources.base") }
    }

    @Test fun listingMergesCardsOfOneEvent() = runBlocking {
        // Destructuring takes the first two listing entries, so the order fetchListing returns is
        // part of what is tested.
        val (raw, nxt) = WweSource.fetchListing()
        assertEquals("monday-night-raw-2026-01-05", raw.slug)
        assertEquals("https://www.wwe.com/event/monday-night-raw-2026-01-05", raw.url)
        assertEquals("Monday Night Raw", raw.title)
        assertEquals("https://www.wwe.com/f/styles/wwe_16_9/public/raw.jpg", raw.bannerUrl)
        assertEquals("https://www.wwe.com/f/styles/thumbnail/public/raw_logo.png", raw.logoUrl)
        assertEquals("Crypto.com Arena", raw.venue)
        assertEquals("Los Angeles, CA", raw.city)
        assertEquals(true, raw.inUsa)
        // 20:00 on the ET clock, read in the venue's zone, plus 30 minutes.
        assertEquals(Instant.parse("2026-01-06T04:30:00Z"), raw.start)
        assertEquals(Brand.RAW, WweSource.weeklyBrand(raw))

        assertEquals("nxt-vengeance-day-2026", nxt.slug)
        // Fields this listing entry lacks come back as null.
        assertNull(nxt.title)
        assertNull(nxt.city)
        assertEquals(Instant.parse("2026-02-15T00:30:00Z"), nxt.start)
        assertEquals(Brand.NXT, WweSource.weeklyBrand(nxt))
    }

    @Test fun showIndexFollowsPleHubsOnly() = runBlocking {
        // The index yields only the PLE hub link; hubBanner still reads a weekly brand's banner.
        assertEquals(listOf("https://www.wwe.com/shows/summerslam/2026"), WweSource.showIndex())
        assertEquals("https://www.wwe.com/f/raw_hub.jpg", WweSource.hubBanner(Brand.RAW))
    }

    @Test fun showPageReadsCardsTitleAndStart() = runBlocking {
        val page = WweSource.showPage("https://www.wwe.com/shows/summerslam/2026", 2026)!!
        assertEquals("SummerSlam", page.title)
        assertEquals("https://www.wwe.com/f/ss26.jpg", page.bannerUrl)
        // 20:00 ET on Aug 1, at UTC−4 in summer, is 00:00 UTC on Aug 2, and startSure marks it as
        // confirmed.
        assertEquals(Instant.parse("2026-08-02T00:00:00Z"), page.start)
        assertEquals(true, page.startSure)
        // Items keep page order: a match, a segment of kind "promo", and a plain item whose text
        // is kept as detail.
        val (match, promo, plain) = page.items
        assertEquals(3, page.items.size)
        assertEquals(listOf("Gunther"), match.sides[0].names)
        assertEquals(true, match.sides[0].champion)
        assertEquals("World Heavyweight Championship", match.championship)
        assertEquals(listOf("submission"), match.rule)
        assertEquals(listOf("WWE"), match.sources)
        assertEquals("promo", promo.segment)
        assertNull(promo.detail)
        assertEquals("How it all began.", plain.detail)
        // The 2025 show URL yields null rather than a page.
        assertNull(WweSource.showPage("https://www.wwe.com/shows/summerslam/2025", 2025))
    }

    @Test fun airTimeFromHeaderAndPageClock() {
        // 8:30 p.m. ET on Jan 5, at UTC−5, is 01:30 UTC on Jan 6; a header with no clock gives
        // null.
        assertEquals(Instant.parse("2026-01-06T01:30:00Z"), WweSource.parseAirTime("Mon, Jan. 5 | 8:30 p.m. ET", 2026))
        assertNull(WweSource.parseAirTime("Date TBA", 2026))
        val pm = Instant.parse("2026-08-02T00:00:00Z")
        // The page's "8 p.m. ET" wins over the header's "8 AM" and is flagged true. The second
        // body lists two clocks, so the same instant comes back flagged false.
        assertEquals(pm to true, WweSource.airTime("Aug 1 | 8 AM ET", 2026, "Streams live at 8 p.m. ET"))
        assertEquals(pm to false, WweSource.airTime("August 1st | 8 PM ET", 2026, "8 PM ET / 8 AM in Perth"))
    }

    @Test fun namesAndUrlsFromSlugs() {
        // The brand word is upper-cased, the other words are title-cased, and the trailing date or
        // year is dropped.
        assertEquals("WWE RAW", WweSource.prettifySlug("wwe-raw-2026-01-05"))
        assertEquals("NXT Vengeance Day", WweSource.prettifySlug("nxt-vengeance-day-2026"))
        // In these examples a trailing year is dropped, a bare year segment falls back to the show
        // segment, and a place segment is prefixed with the show name.
        assertEquals("Halloween Havoc", WweSource.nameFromUrl("https://www.wwe.com/shows/nxtple/halloween-havoc-2025/"))
        assertEquals("Summerslam", WweSource.nameFromUrl("https://www.wwe.com/shows/summerslam/2026"))
        assertEquals("Wrestlemania 42 Night 1", WweSource.nameFromUrl("https://www.wwe.com/shows/wrestlemania/wrestlemania-42-night-1"))
        assertEquals("WWE Worlds Collide Las Vegas", WweSource.nameFromUrl("https://www.wwe.com/shows/wwe-worlds-collide/las-vegas-2026"))
        // An episode URL is the brand's show path plus the ISO date.
        assertEquals("https://www.wwe.com/shows/nxt/2026-01-06", WweSource.episodeUrl(Brand.NXT, LocalDate.of(2026, 1, 6)))
    }
}
