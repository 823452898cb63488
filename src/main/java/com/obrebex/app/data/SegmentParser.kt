/*
 * Turns a wrestling-card segment headline into a typed segment with names and a topic, and later
 * into a short Spanish description. classify picks the first kind in KINDS whose regex matches,
 * rejects text that reads as past or as a plain match, and then extracts names and a topic. For
 * "vs." headlines the names come from MatchParser; otherwise candidates collects runs of
 * capitalized words. parse wraps the result in a CardItem, and describe reads that item's segment,
 * sides and topic back into a phrase.
 */
package com.obrebex.app.data

/**
 * Reconoce segmentos que no son luchas (contract signings, faceoffs, talk shows,
 * promos, apariciones, homenajes) y los describe en español.
 */
object SegmentParser {

    /**
     * key is what ends up in CardItem.segment and drives the branch in describe; label is the
     * Spanish text shown for it.
     */
    private data class Kind(val key: String, val label: String, val re: Regex)

    private fun compileIgnoreCase(s: String): Regex {
        return Regex(s, RegexOption.IGNORE_CASE)
    }

    /**
     * Order decides the kind, because classify takes the first regex that matches: "Cody Rhodes
     * returns to address the crowd" becomes promo, not return, and appearance is reached only when
     * nothing earlier matches.
     */
    private val KINDS = listOf(
        Kind("contract", "Firma de contrato",
            compileIgnoreCase("contract signing|sign (the|their|a) contract")),
        Kind("faceoff", "Cara a cara",
            compileIgnoreCase("face[- ]to[- ]face|face[- ]off|come face|stare ?down")),
        Kind("talkshow", "Talk show",
            compileIgnoreCase("miz tv|grayson waller effect|vip lounge|the ding dong|king's court|talk show")),
        Kind("interview", "Entrevista",
            compileIgnoreCase("\\binterview")),
        Kind("celebration", "Celebración",
            compileIgnoreCase("celebrat")),
        Kind("tribute", "Homenaje",
            compileIgnoreCase("\\btribute\\b|\\bhonou?r(ing|ed)?\\b")),
        Kind("farewell", "Despedida",
            compileIgnoreCase("farewell|last time in|final appearance|retirement (speech|ceremony)")),
        Kind("promo", "Promo",
            compileIgnoreCase("\\bpromo\\b|\\baddress(es)?\\b|\\bspeaks?\\b|\\bwill speak|\\bresponds?\\b|has something to say|\\bexplain")),
        Kind("announcement", "Anuncio",
            compileIgnoreCase("will (make|have) (an?|a big|a major) announcement|to make (an?|a big|a major) announcement")),
        Kind("action", "En acción",
            compileIgnoreCase("\\bin action\\b|will wrestle|to wrestle|opponent (tba|tbd|to be announced)")),
        Kind("return", "Regreso",
            compileIgnoreCase("\\breturns?\\b|\\breturn of\\b|is back\\b|homecoming")),
        Kind("appearance", "Aparición",
            compileIgnoreCase("\\bappear(s|ance)?\\b|\\badvertised\\b|will be (there|live|on hand|in attendance|present)|\\bset to be\\b|\\bscheduled to be\\b|\\bon hand\\b"))
    )

    private val LABELS: Map<String, String> = KINDS.associate { it.key to it.label }

    /**
     * Unknown or empty keys fall back to "Segmento"; describe passes "" when the item has no
     * segment.
     */
    fun label(key: String): String = LABELS[key] ?: "Segmento"

    /**
     * Only these kinds may contain "vs"; any other headline with "vs" is taken as a match and
     * classify rejects it.
     */
    private val VS_OK = setOf("contract", "faceoff", "talkshow")

    data class Parsed(val key: String, val names: List<String>, val topic: String?)

    /**
     * parse(text, source): convierte un título de segmento en un CardItem,
     * o null si el texto no es un segmento anunciado.
     */
    fun parse(text: String, source: String, eventNames: Collection<String> = emptyList()): CardItem? {
        val parsed = classify(text, eventNames) ?: return null
        // The stored title is the trimmed original text, without the trailing-punctuation strip
        // that classify applies; all names go into a single Side.
        return CardItem(
            title = text.trim(),
            null,
            false,
            sides = listOf(Side(names = parsed.names)),
            sources = listOf(source),
            segment = parsed.key,
            topic = parsed.topic
        )
    }

    /**
     * classify(raw): detecta el tipo de segmento, los nombres implicados y el
     * tema (título o evento). Devuelve null si el texto no es un segmento
     * anunciado o si habla de algo ya ocurrido.
     */
    fun classify(raw: String, eventNames: Collection<String> = emptyList()): Parsed? {
        // Trailing punctuation is stripped before the length check, so the 6 to 200 character
        // range (inclusive) applies to the cleaned text.
        val t = raw.trim().trimEnd('.', '!', '?', ':', ';', ',')
        if (t.length !in 6..200) return null

        val kind = KINDS.firstOrNull { it.re.containsMatchIn(t) } ?: return null
        val hasVs = HAS_VS.containsMatchIn(t)
        if (hasVs && kind.key !in VS_OK) return null
        // A past-tense word rejects the text unless some future marker also appears; "Cody Rhodes
        // was attacked" returns null, but "was set to appear tonight" passes.
        if (PAST.containsMatchIn(t) && !FUTURE.containsMatchIn(t)) return null
        // These five verbs reject the text even when a future marker is present, so "signed the
        // contract, will appear" returns null.
        if (compileIgnoreCase("\\b(appeared|returned|signed|addressed|celebrated)\\b")
                .containsMatchIn(t)) return null

        val names: List<String>
        val topic: String?
        if (hasVs) {
            // Removes everything up to and including the first segment phrase and an optional
            // connector, so "Contract signing for Cody Rhodes vs. Drew McIntyre" leaves "Cody
            // Rhodes vs. Drew McIntyre" for MatchParser.
            val body = compileIgnoreCase("^.*?(contract signing|face[- ]to[- ]face|face[- ]off)( segment)?( between| for| ahead of| with)?\\s*:?\\s*")
                .replace(t, "")
            val m = MatchParser.parse(body, null, "")
            names = m.sides.flatMap { it.names }
            // The topic is MatchParser's championship if it has one; otherwise it is the sides
            // joined with " vs. ", each side shown by its team name unless that is "Por anunciar",
            // in which case its names are joined with " & ".
            topic = m.championship
                ?: m.sides.joinToString(" vs. ") { it.team.takeIf { team -> team != "Por anunciar" } ?: it.names.joinToString(" & ") }
        } else {
            names = candidates(t)
            // The topic is chosen in priority order: the capitalized words after "last time in",
            // then a championship phrase, then the first event name of at least five characters
            // found as a whole word. "Final appearance, last time in Madison Square Garden" gives
            // "Madison Square Garden".
            topic = Regex("(?i:last time in) ([A-Z][\\w.'-]*(?: [A-Z][\\w.'-]*)*)")
                .find(t)?.groupValues?.get(1)
                ?: championship(t)
                ?: eventNames.firstOrNull { it.length >= 5 && Regex("\\b" + Regex.escape(it) + "\\b", RegexOption.IGNORE_CASE).containsMatchIn(t) }
        }

        val talkShow = talkShowName(t)
        // Drops a name that equals the topic or is part of the detected talk show's name.
        // Duplicates are removed before the cap of four, so repeats do not use up slots.
        val cleanedNames = names.filter { name ->
            !name.equals(topic, ignoreCase = true) &&
                (talkShow == null || !talkShow.contains(name, ignoreCase = true))
        }.distinct().take(4)

        return Parsed(key = kind.key, names = cleanedNames, topic = topic)
    }

    private val PAST = compileIgnoreCase("\\b(appeared|addressed|returned|signed|celebrated|interviewed|spoke|responded|announced that|attacked|defeated|def\\.|won|lost|retained|was|were|had|did|said|told|revealed|confirmed that)\\b")
    private val FUTURE = compileIgnoreCase("\\b(will|to|set|scheduled|advertised|announced for|tonight|next week|this week|upcoming|plus|also|on tap|contract signing|face[- ]to[- ]face|promo|appearance|in action)\\b")
    /**
     * Requires whitespace after "vs" or "vs.", so "vs.Y" is not counted.
     */
    private val HAS_VS = compileIgnoreCase("\\bvs\\.?\\s")

    /** championship(t): "<Título> Championship"/"<X> Title" → nombre limpio. */
    private fun championship(t: String): String? {
        // Matching is case-sensitive: the regex takes one to five capitalized words followed by
        // "Championship" or "Title".
        val m = Regex("((?:[A-Z][\\w'’.]*\\s+){1,5}(?:Championship|Title))").find(t)
            ?: return null
        val name = m.groupValues[1].trim().replaceFirst("^(The|For|For the|Of the|At|And)\\s+".toRegex(), "")
        // A single word left after the leading filler is stripped is rejected; "The Championship"
        // becomes "Championship" and returns null.
        return if (name.split(' ').size >= 2) name else null
    }

    /** candidates(t): bloques de palabras capitalizadas consecutivas. */
    fun candidates(text: String): List<String> {
        // Curly apostrophes are normalized so the possessive "'s" can be removed from each token.
        val tokens = Regex("\\s+").split(text.replace("\u2019", "'"))
        val out = mutableListOf<String>()
        var buf = mutableListOf<String>()
        // Emits the buffered words only when there are one to four of them and the trimmed result
        // has at least three characters; the buffer is always reset.
        fun flush() {
            if (buf.isNotEmpty() && buf.size <= 4) {
                val name = buf.joinToString(" ").trim(',', '.', ':', ';', '-', '\'', '"')
                if (name.length >= 3) out += name
            }
            buf = mutableListOf()
        }
        tokens.forEachIndexed { index, tokenRaw ->
            val token = tokenRaw.trim('"', '\'', '(', ')', '[', ']', '\u201c', '\u201d')
            val bare = token.trimEnd(',', '.', ':', ';', '!', '?').removeSuffix("'s")
            val low = bare.lowercase()
            // A token that starts with a digit counts as capitalized only if it is longer than one
            // character.
            val startsCap = bare.firstOrNull()?.isUpperCase() == true || (bare.firstOrNull()?.isDigit() == true && bare.length > 1)
            // Lowercase particles such as "de" or "van" extend a name that is already started but
            // never begin one.
            val connector = low in setOf("de", "del", "la", "le", "van", "von", "da") && buf.isNotEmpty()
            // "the" may start a name only on an empty buffer and only before a capitalized token
            // that is not in NOT_NAME, which keeps "The Miz" together.
            val theBefore = low == "the" && index + 1 < tokens.size &&
                tokens[index + 1].firstOrNull()?.isUpperCase() == true &&
                tokens[index + 1].trimEnd(',', '.', ':', ';', '!', '?').lowercase().removeSuffix("'s") !in NOT_NAME &&
                buf.isEmpty()
            // A token made only of digits is never added.
            if ((startsCap && low !in NOT_NAME && bare.any { !it.isDigit() }) || connector || theBefore) {
                buf.add(bare)
                // If punctuation or a possessive was stripped, the name ends after this token,
                // except for a single trailing "." as in "Jr."; "Cody," and "Rhodes..." both close
                // the name.
                if (token != bare && !token.endsWith(".") || token.endsWith("..")) flush()
            } else {
                flush()
            }
        }
        flush()
        // A lone "The" left over from a run is discarded.
        return out.filter { !it.equals("The", ignoreCase = true) }
    }

    /**
     * Holds lowercase words that can neither start nor extend a name; each token is compared after
     * lowercasing and removing its possessive.
     */
    private val NOT_NAME = setOf(
        "wwe", "raw", "smackdown", "nxt", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday",
        "night", "nights", "universe", "championship", "title", "titles", "world", "heavyweight", "women",
        "women's", "womens", "men's", "contract", "signing", "promo", "appearance", "royal", "rumble", "wrestlemania",
        "survivor", "series", "main", "event", "netflix", "also", "advertised", "plus", "segment", "interview",
        "face", "off", "tag", "team", "intercontinental", "united", "states", "us", "champion", "champions",
        "live", "special", "guest", "referee", "tonight", "next", "week", "this", "the", "a", "an", "and",
        "with", "will", "for", "to", "of", "in", "at", "from", "returns", "return", "returning", "celebration", "tribute",
        "farewell", "last", "time", "final", "tv", "vip", "lounge", "effect", "talk", "show", "lineup", "card",
        "match", "matches", "january", "february", "march", "april", "may", "june", "july", "august", "september",
        "october", "november", "december", "jan", "feb", "mar", "apr", "jun", "jul", "aug", "sep", "sept", "oct", "nov",
        "dec", "elimination", "chamber", "backlash", "money", "bank", "summerslam", "crown", "jewel", "bad", "blood",
        "saturday's", "evolution", "clash", "paris", "wrestlepalooza", "worlds", "collide", "doomsday", "vengeance",
        "day", "stand", "deliver", "battleground", "heatwave", "mercy", "halloween", "havoc", "deadline", "new",
        "year's", "evil", "great", "american", "bash", "north", "speedway", "roadblock", "premium",
        "arena", "center", "centre", "global", "superstar", "superstars", "legend", "hall", "fame",
        "fans", "we", "he", "she", "they", "his", "her", "their", "what", "who", "why",
        "how", "find", "out", "watch", "see", "don't", "miss", "get", "ready", "tune",
        "major", "announcement", "hometown", "opponent", "tba", "tbd", "action", "appears", "set", "scheduled",
        "on", "hand", "address", "addresses", "speaks", "responds", "contender", "contendership", "no",
        "number", "one", "#1", "undisputed", "speed", "aaa", "mega", "trios", "ladies",
        "tournament", "classic", "cena's"
    )

    private fun talkShowName(t: String): String? {
        // Returns the first of these fixed show names found in the text, ignoring case; shows that
        // match only the talkshow regex give null here.
        return listOf("Miz TV", "The Grayson Waller Effect", "VIP Lounge", "King's Court")
            .firstOrNull { t.contains(it, ignoreCase = true) }
    }

    /** describe(item): descripción humana corta del segmento. */
    fun describe(item: CardItem): String {
        val names = item.sides.flatMap { it.names }
        // Joins names in Spanish style: "A", "A y B", "A, B y C".
        val who = when {
            names.isEmpty() -> null
            names.size == 1 -> names[0]
            else -> names.dropLast(1).joinToString(", ") + " y " + names.last()
        }
        val topic = item.topic
        // The check is case-sensitive and anchored at the end, so only topics ending in
        // "Championship" or "Title" get the "el" prefix and the title phrasing.
        val isTitle = topic != null && Regex("(Championship|Title)$").containsMatchIn(topic)
        // Tema listo para anexar; los títulos llevan un prefijo propio.
        val topicText = topic?.let { if (isTitle) "el " + it else it }
        val label = label(item.segment ?: "")
        return when (item.segment) {
            "contract" -> when {
                // With topic "WWE Championship" this gives "Firma de contrato para la lucha por el
                // WWE Championship".
                topic != null && isTitle -> "$label para la lucha por el $topic"
                topic != null && topic.contains(" vs. ") -> "$label para la lucha $topic"
                who != null -> "$label de $who"
                else -> label
            }
            "celebration" -> listOfNotNull(if (who != null) "$label de $who" else label, topicText?.let { "por " + it }).joinToString(" ")
            "talkshow" -> listOfNotNull(talkShowName(item.title), who?.let { "con " + it }).joinToString(" ").ifEmpty { label }
            "promo" -> listOfNotNull(if (who != null) "$label de $who" else label, topicText?.let { "sobre $it" }).joinToString(" ")
            "tribute" -> if (who != null) "$label a $who" else label
            "return" -> if (who != null) "$label de $who" else "Regreso anunciado"
            "farewell" -> listOfNotNull(if (who != null) "$label de $who" else label, topic?.takeIf { !isTitle }?.let { "en " + it }).joinToString(" ")
            "faceoff" -> when {
                names.size >= 2 -> "$label entre $who"
                who != null -> "$label de $who"
                else -> label
            }
            "action" -> when {
                // Both branches produce the same wording, whatever the number of names.
                names.size >= 2 -> "$who luchará (rival por anunciar)"
                who != null -> "$who luchará (rival por anunciar)"
                else -> "Lucha (rival por anunciar)"
            }
            "interview" -> if (who != null) "$label a $who" else label
            "announcement" -> if (who != null) "$label de $who" else "Anuncio importante"
            "appearance" -> if (who != null) "$who estará en el show" else "Aparición anunciada"
            else -> if (who != null) "$label con $who" else label
        }
    }
}
