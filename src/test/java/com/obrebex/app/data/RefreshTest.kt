/*
 * Runs EventRepository.refresh against a StubServer that serves pages generated from one template
 * file, with every date set relative to today in EventFetcher.ET. The tests check the merged
 * snapshot, its file on disk, the alarms it sets, how a saved earlier snapshot is carried over,
 * and the result when every source fails. The "sources.base" property is set to the stub before
 * each test and cleared after it. Each test writes only the template pages it asks for into a
 * fresh temp root, so the other pages answer 404.
 */
package com.obrebex.app.data

import android.app.AlarmManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.obrebex.app.TestSupport
import com.obrebex.app.stubs.StubServer
import java.io.File
import java.nio.file.Files
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class RefreshTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Every expected time below is built in the same zone the fetcher uses, so the millis line up
     * with what the refresh derives.
     */
    private val et = EventFetcher.ET
    private val today = LocalDate.now(et)
    /**
     * This is the first Monday at least two days out: today+2, then nextOrSame(MONDAY). If today
     * is Saturday that is the Monday two days ahead; if today is Sunday it is the Monday eight
     * days ahead.
     */
    private val mon = today.plusDays(2).with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY))
    /**
     * Template placeholders resolve their key through this map, and a key absent from it makes
     * getValue throw.
     */
    private val days = mapOf(
        "fest" to today.plusDays(10), "lone" to today.plusDays(12), "loneListed" to today.plusDays(15),
        "taped" to today.plusDays(13), "slam" to today.plusDays(20), "rally" to today.plusDays(15),
        "far" to today.plusDays(200), "past" to today.minusDays(2), "news" to today.minusDays(1),
        "surprise" to today.plusDays(40), "mon" to mon, "mon2" to mon.plusDays(7),
    )
    /**
     * Each test instance gets its own directory, which tearDown deletes.
     */
    private val root = Files.createTempDirectory("refresh-site").toFile()
    private val server = StubServer(root)
    private val now = System.currentTimeMillis()
    /**
     * This earlier snapshot has a PLE that started two hours ago, one that started thirty hours
     * ago, and the listed RAW on mon with a one-item card credited to WWE. Its updatedAt is an
     * hour back.
     */
    private val old = Snapshot(
        listOf(
            WweEvent("PLE-gone", Brand.PLE, "Gone Fest", now - 7_200_000, true),
            WweEvent("PLE-older", Brand.PLE, "Older Fest", now - 30 * 3_600_000L, true),
            WweEvent("RAW-$mon", Brand.RAW, "RAW Tour", at("mon", 19), true,
                card = listOf(CardItem("Old promo")), cardSource = "WWE"),
        ),
        now - 3_600_000, version = 3, pleSection = "1",
    )

    /**
     * Returns epoch millis for the given hour on the named day in ET; for example, at("fest", 19)
     * is 19:00 on today+10.
     */
    private fun at(day: String, hour: Int) = days.getValue(day).atTime(hour, 0).atZone(et).toInstant().toEpochMilli()

    /** Writes the template pages whose path holds one of [keys] (all with none), dates filled in. */
    private fun site(vararg keys: String) {
        // Replaces each {{key|pattern}} with that day at 19:00, formatted by the pattern in
        // Locale.US, so page dates always follow the test's today.
        val fill = { s: String ->
            Regex("""\{\{(\w+)\|([^}]+)}}""").replace(s) { m ->
                days.getValue(m.groupValues[1]).atTime(19, 0).atZone(et)
                    .format(DateTimeFormatter.ofPattern(m.groupValues[2], Locale.US))
            }
        }
        // Pages are separated by "### "; the first line is the path and the rest is the body, and
        // drop(1) discards any text before the first marker. Paths are filled as well, so dated
        // paths match the dated URLs the code requests.
        File("src/test/resources/refresh-site/pages.txt").readText().split("### ").drop(1).forEach { page ->
            val path = fill(page.substringBefore('\n'))
            // With no keys every page is written; otherwise only pages whose filled path contains
            // one of the keys are written.
            if (keys.isEmpty() || keys.any { it in path }) {
                File(root, path).apply { parentFile!!.mkdirs() }.writeText(fill(page.substringAfter('\n')))
            }
        }
    }

    private fun save(snap: Snapshot) = TestSupport.save(ctx, snap)

    /**
     * getOrThrow rethrows a failed refresh, so a failure surfaces as the test's exception.
     */
    private fun refresh(): Snapshot = runBlocking { EventRepository.refresh(ctx) }.getOrThrow()

    @Before fun setUp() {
        TestSupport.resetRepository()
        // The property is set before any refresh in the test, so each fetch is aimed at the stub's
        // base.
        System.setProperty("sources.base", server.start())
    }

    @After fun tearDown() {
        server.stop()
        System.clearProperty("sources.base")
        root.deleteRecursively()
    }

    @Test fun refreshBuildsSnapshotFromEverySourceSavesItAndSetsAlarms() {
        site()
        // With exact alarms allowed, the reminder at offset 0 should land on the event's start
        // itself, which the loop at the end looks for.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val snap = refresh()
        val byId = snap.events.associateBy { it.id }

        // Wikipedia's card and the feed's announcement folded into one card; the schedule page
        // renames the event and gives its link, but its confirmed listing time stays.
        val fest = byId.getValue("PLE-test-fest-${days["fest"]}")
        assertEquals(
            listOf("Alpha Wolf vs. Bravo King", "Charlie Fox vs. Delta Ray", "Echo Star vs. Foxtrot Lee"),
            fest.card.map { it.title })
        // Item sources list Wikipedia first, then F4W/WON, and cardSource joins the same two with
        // ", ".
        assertEquals(listOf("Wikipedia", "F4W/WON"), fest.card[0].sources)
        assertEquals("Wikipedia, F4W/WON", fest.cardSource)
        assertEquals("Test Fest Showdown", fest.name)
        assertEquals(at("fest", 19), fest.startMillis)
        assertEquals("https://www.netflix.com/title/82", fest.watchUrl)
        assertEquals("Test Fest match card announced", snap.news.single().title)

        // An unconfirmed time moves to the schedule's; an unmatched schedule entry becomes an event.
        val lone = snap.events.single { it.name == "Lone Brawl" }
        assertEquals(at("lone", 21), lone.startMillis)
        assertTrue(lone.timeConfirmed)
        // A schedule entry with no matching event gets an id from its prefix and date, and the
        // NXT_PLE brand.
        val surprise = byId.getValue("netflix-nxt-surprise-${days["surprise"]}")
        assertEquals(Brand.NXT_PLE, surprise.brand)
        assertEquals(at("surprise", 20), surprise.startMillis)

        // The weekly episode page: its items, its sure start, the hub banner and the weekly link;
        // a segment keeps only the names whose superstar page exists.
        val raw = byId.getValue("RAW-${days["mon2"]}")
        assertEquals(at("mon2", 21), raw.startMillis)
        assertTrue(raw.timeConfirmed)
        assertEquals("https://www.wwe.com/f/raw-hub.jpg", raw.bannerUrl)
        assertEquals("https://www.netflix.com/title/81", raw.watchUrl)
        assertEquals("Golf Hero vs. Hotel Ace", raw.card[0].title)
        assertEquals(listOf("India Moon"), raw.card[1].sides.single().names)
        // renders is keyed by the normalized name, so "India Moon" maps to "india-moon".
        assertEquals("https://www.wwe.com/f/styles/talent_champion_lg/public/india.png", snap.renders["india-moon"])

        val saved = File(ctx.filesDir, "eventos.json").readText()
        // The saved file decodes back to exactly the returned snapshot, and the repository's flow
        // holds the same value.
        assertEquals(snap, json.decodeFromString(Snapshot.serializer(), saved))
        assertEquals(snap, EventRepository.snapshot.value)

        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms.map { it.triggerAtMs }
        // Every future event has an alarm at its exact start, and the fest also has one four hours
        // earlier.
        for (ev in snap.events.filter { it.startMillis > now }) assertTrue(ev.name, ev.startMillis in alarms)
        assertTrue(at("fest", 19) - 4 * 3_600_000L in alarms)
    }

    @Test fun plesMeetTheListingAndWeeklySlotsFillTheWindow() {
        // Only the listing and the Wikipedia list: every other page answers 404.
        site("Madrid", "List_of")
        val events = refresh().events
        val byId = events.associateBy { it.id }

        // Matched within 48 h: the listing's time and venue, confirmed.
        val fest = byId.getValue("PLE-test-fest-${days["fest"]}")
        assertEquals(at("fest", 19), fest.startMillis)
        assertTrue(fest.timeConfirmed)
        assertEquals("Test Arena", fest.venue)
        assertEquals("https://www.wwe.com/event/test-fest", fest.sourceUrl)
        // Listed three days off: no match, 19:00 on the PLE's date, and the entry itself is dropped.
        val lone = byId.getValue("PLE-lone-brawl-${days["lone"]}")
        assertEquals(at("lone", 19), lone.startMillis)
        assertFalse(lone.timeConfirmed)
        assertFalse(events.any { it.sourceUrl == "https://www.wwe.com/event/lone-brawl" })
        // Delayed airing: 20:00 on the airing date even though the listing matched.
        val slam = byId.getValue("PLE-slam-night-${days["slam"]}")
        assertEquals(at("slam", 20), slam.startMillis)
        assertFalse(slam.timeConfirmed)
        assertEquals(Brand.NXT_PLE, byId.getValue("PLE-nxt-rally-${days["rally"]}").brand)
        // Past the window on both sides.
        assertFalse(events.any { it.name == "Far Fest" })
        // No SmackDown slot is made for a date two days past.
        assertNull(byId["SMACKDOWN-${days["past"]}"])

        // The listed RAW stands in for its Monday's slot; every other slot gets a placeholder.
        val listed = byId.getValue("RAW-$mon")
        assertEquals("RAW Tour", listed.name)
        assertEquals(at("mon", 19), listed.startMillis)
        assertTrue(listed.timeConfirmed)
        // Covers every day from today to today+21. Mondays, Tuesdays and Fridays each need a RAW,
        // NXT or SMACKDOWN slot with id "<brand>-<date>" at 20:00, unconfirmed. mon is skipped
        // because the listed RAW fills it.
        for (d in 0L..21L) {
            val date = today.plusDays(d)
            val brand = mapOf(DayOfWeek.MONDAY to Brand.RAW, DayOfWeek.TUESDAY to Brand.NXT,
                DayOfWeek.FRIDAY to Brand.SMACKDOWN)[date.dayOfWeek] ?: continue
            if (date == mon) continue
            val slot = byId.getValue("$brand-$date")
            assertEquals(date.atTime(20, 0).atZone(et).toInstant().toEpochMilli(), slot.startMillis)
            assertFalse(slot.timeConfirmed)
        }
        // Exactly one RAW lies within two days of the listed one, so no placeholder duplicates its
        // slot.
        assertEquals(1, events.count { it.brand == Brand.RAW && kotlin.math.abs(it.startMillis - listed.startMillis) < 2 * 86_400_000L })
    }

    @Test fun secondRefreshCarriesRecentPastEventsAndKeepsCardsTheSourcesNoLongerGive() {
        site("Madrid", "List_of")
        // Writing old to disk and resetting the repository makes this refresh start from it.
        save(old)
        val byId = refresh().events.associateBy { it.id }

        // Gone Fest, which started two hours ago, is carried over; Older Fest, which started
        // thirty hours ago, is not.
        assertEquals("Gone Fest", byId.getValue("PLE-gone").name)
        assertNull(byId["PLE-older"])
        val raw = byId.getValue("RAW-$mon")
        // The sources give no card for this RAW, so the saved card and its source are kept.
        assertEquals(listOf(CardItem("Old promo")), raw.card)
        assertEquals("WWE", raw.cardSource)
        assertTrue(byId.containsKey("PLE-test-fest-${days["fest"]}"))
    }

    @Test fun whenEverySourceFailsTheErrorComesBackAndTheOldSnapshotStays() {
        // site() is not called, so the temp root is empty and every request gets 404.
        save(old)
        val before = File(ctx.filesDir, "eventos.json").readText()

        val result = runBlocking { EventRepository.refresh(ctx) }

        // The error returned is the wwe.com 404, worded in Spanish.
        assertEquals("wwe.com respondió 404", result.exceptionOrNull()?.message)
        assertEquals(old, EventRepository.snapshot.value)
        assertEquals(before, File(ctx.filesDir, "eventos.json").readText())
        // The refreshing flag is cleared even though the refresh failed.
        assertFalse(EventRepository.refreshing.value)
    }
}
