/*
 * Looks up bundled asset image URLs by wrestler name, normalizing the query with MatchParser
 * before reading the map.
 */
package com.obrebex.app.data

/**
 * Renders locais, empacotados em app/src/main/assets/renders/. A chave é o nome
 * normalizado do wrestler; o valor é a URL `file:///android_asset/renders/<arquivo>`.
 */
object LocalRenders {
    private const val BASE = "file:///android_asset/renders/"

    /**
     * Keys must already be normalized; only the query is normalized.
     */
    val byName: Map<String, String> = mapOf(
        "la-parka" to "${BASE}la-parka.png",
    )

    /** Render local pro nome (normalizado aqui antes da busca), ou null. */
    fun forName(name: String): String? = byName[MatchParser.normalizeName(name)]
}
