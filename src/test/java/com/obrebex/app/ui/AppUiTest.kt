/*
 * Checks the app's list and detail screens end to end by launching MainActivity over a snapshot
 * saved before each test. The snapshot holds three events: `raw` and `nxt` lie ahead, and `ple`
 * started five hours ago. Each test reads the composed screens through the compose rule and
 * Robolectric's shadows. The offline test also starts a StubServer and points the `sources.base`
 * system property at it, so that the update check finds a newer release.
 */
package com.obrebex.app.ui

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.obrebex.app.MainActivity
import com.obrebex.app.TestSupport
import com.obrebex.app.data.Brand
import com.obrebex.app.data.CardItem
import com.obrebex.app.data.MatchParser
import com.obrebex.app.data.Side
import com.obrebex.app.data.Snapshot
import com.obrebex.app.data.TimeText
import com.obrebex.app.data.WweEvent
import com.obrebex.app.stubs.StubServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The 2000dp-tall screen lets more of a long list or detail be composed at once, so lookups by
 * text can find rows without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class AppUiTest {
    /**
     * The empty rule opens no activity of its own: each test calls launch, and the rule finds the
     * composition that MainActivity sets.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit makes a new instance for each test, so `now` is read once per test and every start
     * time below is an offset from it.
     */
    private val now = System.currentTimeMillis()
    private val day = 86_400_000L
    /**
     * Starts 2 days and 1 hour after `now`, so its countdown reads "En 2 días".
     */
    private val raw = WweEvent(
        "RAW-1", Brand.RAW, "Monday Night RAW", now + 2 * day + 3_600_000, true,
        card = listOf(CardItem("Gran anuncio", "Detalle del anuncio")),
    )
    /**
     * The card mixes a finished match with a champion side, a promo, a tag match with a team name
     * and stipulation, an appearance and a plain item. Only the first two are marked completed.
     */
    private val ple = WweEvent(
        "PLE-1", Brand.PLE, "Night of Champions", now - 5 * 3_600_000, true,
        venue = "Arena Uno", city = "Riad", orderConfirmed = true, watchUrl = "https://watch.example/81",
        card = listOf(
            CardItem(
                "Alpha One vs. Beta Two", isMatch = true, championship = "Copa Test",
                sides = listOf(Side(listOf("Alpha One")), Side(listOf("Beta Two"), champion = true)),
                winner = listOf("Alpha One"), method = "disqualification", completed = true,
            ),
            CardItem("Gamma promo", segment = "promo", sides = listOf(Side(listOf("Gamma"))), completed = true),
            CardItem(
                "DE vs. FG", isMatch = true, stipulation = "Steel Cage",
                sides = listOf(Side(listOf("Delta", "Echo"), team = "Equipo DE"), Side(listOf("Foxtrot", "Golf"))),
            ),
            CardItem("Hotel appears", segment = "appearance", sides = listOf(Side(listOf("Hotel")))),
            CardItem("Rueda de prensa", "Tras el show"),
        ),
    )
    /**
     * Starts 1 day and 1 hour ahead ("En 1 día") and has no card, so its detail shows the empty
     * message.
     */
    private val nxt = WweEvent("NXT-1", Brand.NXT, "NXT", now + day + 3_600_000, true)
    private var server: StubServer? = null
    /**
     * Every test must call launch, because stop closes the scenario without checking that it was
     * set.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun saveSnapshot() {
        // Fresh, of the current version and app version: the start runs no refresh.
        // One render loads from the assets, the other fails: both rows stay readable.
        val renders = mapOf("Alpha One" to "la-parka.png", "Beta Two" to "none.png")
            .map { (name, file) -> MatchParser.normalizeName(name) to "file:///android_asset/renders/$file" }.toMap()
        // Render keys pass through MatchParser.normalizeName, so they are in the form that
        // function gives the fighters' names.
        val snap = Snapshot(listOf(raw, ple, nxt), now, renders, version = 3, appVersion = 29)
        TestSupport.save(app, snap)
    }

    @After
    fun stop() {
        scenario.close()
        server?.stop()
        // Clearing the property keeps later tests from reaching a server that has already stopped.
        System.clearProperty("sources.base")
    }

    private fun launch(eventId: String? = null) {
        val intent = Intent(app, MainActivity::class.java)
        eventId?.let { intent.putExtra("event_id", it) }
        scenario = ActivityScenario.launch(intent)
    }

    /**
     * Each text must match a whole node text, and it doubles as the failure message.
     */
    private fun shown(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).assertExists(it) }

    /**
     * Polls for up to 10 seconds, for texts that appear only after background work such as the
     * update check.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun listShowsSavedEventsInStartOrder() {
        launch()
        shown("Night of Champions", "Terminado", "${TimeText.date(raw.startMillis)} · ${TimeText.hour(raw.startMillis)}")
        // The unmerged tree exposes each countdown Text on its own rather than merged into its
        // row. The match is on the substring "En ".
        val countdowns = compose.onAllNodesWithText("En ", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
            .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() }
        // The snapshot lists raw before nxt, yet nxt (now+1d+1h) must come first, which shows the
        // list sorts by start time.
        assertEquals(listOf("En 1 día", "En 2 días"), countdowns)
    }

    @Test
    fun detailShowsEachSectionAndVolverAndBackReturn() {
        launch()
        compose.onNodeWithText("Night of Champions").performClick()
        shown(
            "Arena Uno", "Riad", "COMPLETADO", "Alpha One", "Beta Two (c)", "Copa Test", "Ganador: Alpha One",
            "Descalificación", "Promo de Gamma", "✓ ORDEN CONFIRMADO", "Equipo DE", "Delta", "Golf",
            "Steel Cage", "Hotel estará en el show", "Rueda de prensa", "Tras el show",
        )
        compose.onNodeWithText("Todavía no hay nada", substring = true).assertDoesNotExist()

        // The watch button must start an ACTION_VIEW intent carrying the event's watchUrl, which
        // Robolectric records as the next started activity.
        compose.onNodeWithText("Ver en Netflix").performClick()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://watch.example/81", view.action to view.dataString)

        compose.onNodeWithContentDescription("Volver").performClick()
        shown("Recargar")
        compose.onNodeWithText("COMPLETADO").assertDoesNotExist()

        compose.onNodeWithText("Night of Champions").performClick()
        shown("Arena Uno")
        // The system back dispatcher must return to the list just as the "Volver" arrow does.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        shown("Recargar")
        compose.onNodeWithText("Arena Uno").assertDoesNotExist()
    }

    @Test
    fun eventIdOpensEventAtLaunchAndFromNewIntent() {
        launch("NXT-1")
        shown("Todavía no hay nada anunciado.\nLa app vuelve a mirar cada vez que la abres.")
        compose.onNodeWithText("✓ ORDEN CONFIRMADO").assertDoesNotExist()
        // A new intent delivered to the running activity must switch the detail to RAW-1.
        scenario.onActivity {
            InstrumentationRegistry.getInstrumentation()
                .callActivityOnNewIntent(it, Intent(app, MainActivity::class.java).putExtra("event_id", "RAW-1"))
        }
        shown("Gran anuncio", "Detalle del anuncio")
    }

    @Test
    fun offlineRefreshErrorAndUpdateOfferShow() {
        server = StubServer(File("src/test/resources/update-site/newer"))
            .also { System.setProperty("sources.base", it.start()) }
        // With no active network the refresh reports no connection, yet the update check below
        // still reaches the loopback server.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        launch()
        compose.onNodeWithText("Recargar").performClick()
        shown("Sin conexión a internet")

        compose.onNodeWithText("Buscar actualización").performClick()
        waitFor("Nueva versión 3.0 disponible")
        compose.onNodeWithText("Actualizar").performClick()
        waitFor("Permite instalar apps desde aquí para actualizar")
        compose.onNodeWithText("Buscar actualización").performClick()
        waitFor("Nueva versión 3.0 disponible")
        // "Más tarde" must dismiss the update offer.
        compose.onNodeWithText("Más tarde").performClick()
        compose.onNodeWithText("Nueva versión 3.0 disponible").assertDoesNotExist()
    }
}
