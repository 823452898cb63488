/*
 * Time zone of a venue from the location text of a listing card ("Philadelphia, PA",
 * "Madrid, Spain", "Perth, Australia"): each comma-separated part, first to last, is looked up
 * among the US state abbreviations and then the places abroad that events visit. Unknown places
 * give Eastern time.
 */
package com.obrebex.app.data

import java.time.ZoneId

object Venues {
    /** US states (and DC) by the zone that covers most of each. */
    private val US_STATES: Map<String, ZoneId> = mapOf(
        "America/New_York" to "CT DC DE FL GA IN KY MA MD ME MI NC NH NJ NY OH PA RI SC VA VT WV",
        "America/Chicago" to "AL AR IA IL KS LA MN MO MS ND NE OK SD TN TX WI",
        "America/Denver" to "CO ID MT NM UT WY",
        "America/Phoenix" to "AZ",
        "America/Los_Angeles" to "CA NV OR WA",
        "America/Anchorage" to "AK",
        "Pacific/Honolulu" to "HI",
    ).flatMap { (zone, states) -> states.split(' ').map { it to ZoneId.of(zone) } }.toMap()

    /** Countries abroad, lowercased; a city first where the country spans several zones. */
    private val ABROAD: Map<String, ZoneId> = mapOf(
        "perth" to "Australia/Perth", "australia" to "Australia/Sydney",
        "spain" to "Europe/Madrid", "france" to "Europe/Paris", "germany" to "Europe/Berlin",
        "italy" to "Europe/Rome", "uk" to "Europe/London", "united kingdom" to "Europe/London",
        "england" to "Europe/London", "scotland" to "Europe/London", "wales" to "Europe/London",
        "saudi arabia" to "Asia/Riyadh", "japan" to "Asia/Tokyo", "india" to "Asia/Kolkata",
        "mexico" to "America/Mexico_City", "vancouver" to "America/Vancouver", "canada" to "America/Toronto",
    ).mapValues { ZoneId.of(it.value) }

    private fun parts(city: String?) = city?.split(',')?.map { it.trim() }.orEmpty()

    fun zoneFor(city: String?): ZoneId =
        parts(city).firstNotNullOfOrNull { US_STATES[it] ?: ABROAD[it.lowercase()] } ?: EventFetcher.ET

    fun isUsa(city: String?): Boolean = parts(city).any { it in US_STATES }
}
