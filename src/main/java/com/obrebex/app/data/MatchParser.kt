package com.obrebex.app.data

import java.text.Normalizer

/**
 * Turns raw card lines ("Roman Reigns vs. Drew McIntyre, Singles Match for the
 * WWE Undisputed Championship") into organized [CardItem]s: a structured match
 * (sides, tag/trio format, stipulation, titled), or a plain segment.
 */
object MatchParser {

    private val VS = Regex("\\s+vs\\.?\\s+", RegexOption.IGNORE_CASE)
    private val HAS_VS = Regex("\\bvs\\.?\\s", RegexOption.IGNORE_CASE)

    fun parse(rawTitle: String, rawDetail: String?, source: String): CardItem {
        val stripped = rawTitle.replace(Regex("\\[[^\\]]*\\]"), "")
        var titleFull = stripped.trim().replace('\u2019', '\'')
        titleFull = titleFull.replace(Regex("\\s+"), " ")

        // The detail text is searched together with the title for format,
        // stipulation and championship.
        val detailParts = mutableListOf<String>()
        rawDetail?.trim()?.takeIf { it.isNotEmpty() }?.let { detailParts += it.replace('\u2019', '\'') }

        // A leading part without "vs" moves to the detail when the rest is a match.
        Regex("^([^:]+):\\s+(.+)$")
            .find(titleFull)?.let { m ->
                if (HAS_VS.containsMatchIn(m.groupValues[2]) && !HAS_VS.containsMatchIn(m.groupValues[1])) {
                    detailParts += m.groupValues[1]
                    titleFull = m.groupValues[2].trim()
                }
            }

        // A trailing parenthetical naming the match or title carries the
        // stipulation ("Roman Reigns vs. Solo Sikoa (Steel Cage Match)"), but
        // only when the part before it is a match.
        Regex("^(.*\\S)\\s*\\(([^()]*\\b(?:match|title|championship)\\b[^()]*)\\)\\s*$", RegexOption.IGNORE_CASE)
            .find(titleFull)?.let { m ->
                if (HAS_VS.containsMatchIn(m.groupValues[1])) {
                    detailParts += m.groupValues[2]
                    titleFull = m.groupValues[1]
                }
            }

        // Tail after " for the X" — but only when the head is actually a match
        // (has "vs"); announcements like "Damian Priest to fight AJ Styles for
        // the title" are plain segments.
        Regex("^(.*?)(?:\\s+(?:for the|in an?|[\u2013\u2014-])|,(?=\\s+(?:[\\w'-]+\\s+)*?(?:match|championship|title)\\b))\\s+(.*\\b(?:championship|title|match)\\b.*)$", RegexOption.IGNORE_CASE)
            .find(titleFull)?.let { m ->
                if (HAS_VS.containsMatchIn(m.groupValues[1])) {
                    // Keep the "for the" framing when the title has it:
                    // "for the WWE Undisputed Championship".
                    val tail = m.groupValues[2]
                    val framed = if (titleFull.contains("for the $tail", ignoreCase = true)) "for the $tail" else tail
                    detailParts += framed
                    titleFull = m.groupValues[1]
                }
            }

        val title = titleFull
        val low = (detailParts.joinToString(" ") + " " + title).lowercase()

        val isMatch = HAS_VS.containsMatchIn(title) ||
            Regex("\\d+-(man|woman|person)").containsMatchIn(low) ||
            low.contains("royal rumble") || low.contains("battle royal")
        if (!isMatch) {
            return CardItem(
                title = stripped.trim(),
                detail = rawDetail, isMatch = false, sources = listOf(source))
        }

        val sides: List<Side> =
            if (HAS_VS.containsMatchIn(title))
                title.split(VS).map(::parseSide).filter { it.names.isNotEmpty() || it.team != null }
            else emptyList() // battle royal / rumble: no sides

        val contender = "contender" in low
        val championship = if (contender) null
            else findChampionship(detailParts.joinToString(" ") + " " + title)

        return CardItem(
            title = stripped.trim(),
            detail = rawDetail,
            isMatch = true,
            sides = sides,
            format = formatOf(sides, low),
            stipulation = stipulationOf(low, contender),
            championship = championship,
            sources = listOf(source),
            rule = declaredRule("$rawDetail $stripped"),
        )
    }

    /** Parses one side's text into member name(s), optional team name, and champion flag. */
    private fun parseSide(raw: String): Side {
        var str = raw.trim()
        var champion = Regex("\\(c\\)", RegexOption.IGNORE_CASE).containsMatchIn(str)
        str = str.replace(Regex("\\s*\\(c\\)", RegexOption.IGNORE_CASE), "")
        str = str.replace(Regex("\\(with [^()]*\\)", RegexOption.IGNORE_CASE), "")
        str = str.replace(Regex("\\bwith\\s+[A-Z][\\w' .]+$"), "") // trailing with-clause
        var team: String? = null
        var members: List<String>
        val nm = Regex("^(.*?)\\s*\\(([^()]*)\\)\\s*(.*)$").find(str)
        if (nm != null) {
            val group = nm.groupValues[2]
            when {
                // a champion note (without a partner) marks a single, champion competitor
                Regex("champion", RegexOption.IGNORE_CASE).containsMatchIn(group) &&
                        (" and " !in group && "&" !in group) -> {
                    members = splitNames("${nm.groupValues[1]} ${nm.groupValues[3]}")
                    champion = true
                }
                " and " in group || "&" in group || "," in group -> {
                    team = nm.groupValues[1].trim().takeIf { it.isNotEmpty() }
                    members = splitNames(group)
                }
                else -> members = splitNames("${nm.groupValues[1]} ${nm.groupValues[3]}")
            }
        } else {
            members = splitNames(str)
        }
        val undetermined = Regex("(mystery|opponent|partner|tba|tbd|to be determined|qualifier|winner of)", RegexOption.IGNORE_CASE)
        // Undetermined competitors ("Mystery Opponent", "Partner", "Opponent",
        // "TBA", "Winner of ...") leave the side to be announced.
        if (members.isNotEmpty() && members.all { m ->
                undetermined.containsMatchIn(m) || m.first().isLowerCase() }) {
            return Side(emptyList(), "Por anunciar", champion)
        }
        members = members.filter {
            it.isNotBlank()
                && !undetermined.containsMatchIn(it)
                && !it.first().isLowerCase()
        }
        return Side(members, team, champion)
    }

    private fun splitNames(s: String): List<String> =
        s.split(Regex("\\s*(?:&|,|\\band\\b)\\s*"))
            .map { it.trim().trim('.', ',', ';', ':', '"', '(', ')').trim() }
            .filter { it.isNotEmpty() }

    private fun formatOf(sides: List<Side>, low: String): String? {
        Regex("(\\d+)-(man|woman|person)").find(low)?.let { m ->
            val n = m.groupValues[1]
            val w = if (m.groupValues[2] == "woman") "-Woman" else "-Man"
            return "$n$w"
        }
        if (low.contains("battle royal") && sides.size < 2) return "Battle Royal"
        if (sides.size < 2) return null
        val tag = "tag team" in low || Regex("\\btag\\b").containsMatchIn(low)
        val trios = "trios" in low || "six-man" in low || "six-woman" in low || "six-person" in low
        // When tag/trios/eight-man are flagged, the per-team size is certain —
        // the side count mustn't decide it. Otherwise fall back to side sizes.
        val enforcedSize = when {
            trios -> 3
            "eight-man" in low || "eight-woman" in low -> 4
            tag -> 2
            "singles" in low || "one-on-one" in low -> 1
            else -> 0
        }
        val kind = if ("mixed" in low) " Mixto" else ""
        if (sides.size == 2) {
            val a = if (enforcedSize > 0) enforcedSize else sides[0].names.size
            val b = if (enforcedSize > 0) enforcedSize else sides[1].names.size
            return "$a vs $b$kind"
        }
        val u = when {
            trios -> " Tríos"
            tag -> " Tag"
            sides.any { it.names.size >= 2 } -> " Tag" // multi-member without a team label = tag assumed
            else -> ""
        }
        return when (sides.size) {
            3 -> "Triple Threat$u$kind"
            4 -> "Fatal 4-Way$u$kind"
            else -> {
                val marked = kind.isEmpty() && Regex("\\bwom[ae]n").containsMatchIn(low)
                "${sides.size}-" + (if (marked) "Woman" else "Man") + u + kind
            }
        }
    }

    private fun stipulationOf(low: String, contender: Boolean): String? {
        val out = linkedSetOf<String>()
        for ((pattern, label) in STIPS) {
            if (label in out) continue
            if (label == "Ladder" && "TLC" in out) continue
            if (label == "Tables" && "TLC" in out) continue
            if (label == "Steel Cage" && ("Elimination Chamber" in out || "Hell in a Cell" in out)) continue
            if (label == "Eliminación" && ("Elimination Chamber" in out || "Royal Rumble" in out)) continue
            if (Regex(pattern).containsMatchIn(low)) out += label
        }
        if (contender) out += "#1 Contendiente"
        return out.joinToString(", ").ifEmpty { null }
    }

    private val STIPS: List<Pair<String, String>> = listOf(
        "tables, ladders, and chairs" to "TLC",
        "tables, ladders & chairs" to "TLC",
        "tables, ladders and chairs" to "TLC",
        "\\btlc\\b" to "TLC",
        "elimination chamber" to "Elimination Chamber",
        "royal rumble" to "Royal Rumble",
        "hell in a cell" to "Hell in a Cell",
        "steel cage" to "Steel Cage",
        "\\bcage\\b" to "Steel Cage",
        "wargames" to "WarGames",
        "war games" to "WarGames",
        "last man standing" to "Last Man Standing",
        "last woman standing" to "Last Woman Standing",
        "street fight" to "Street Fight",
        "no disqualification" to "No Disqualification",
        "\\bno dq\\b" to "No Disqualification",
        "no holds barred" to "No Holds Barred",
        "falls count anywhere" to "Falls Count Anywhere",
        "i quit" to "I Quit",
        "iron man" to "Iron Man",
        "iron woman" to "Iron Woman",
        "submission match|submission[- ]only match" to "Submission",
        "extreme rules" to "Extreme Rules",
        "ambulance" to "Ambulance",
        "casket" to "Casket",
        "strap match" to "Strap",
        "dog collar" to "Dog Collar",
        "lumberjack" to "Lumberjack",
        "gauntlet" to "Gauntlet",
        "battle royal" to "Battle Royal",
        "money in the bank" to "Money in the Bank",
        "\\bladder" to "Ladder",
        "\\btables?\\b" to "Tables",
        "unsanctioned" to "Unsanctioned",
        "loser leaves" to "Loser Leaves",
        "retirement" to "Retiro",
        "career" to "Carrera en juego",
        "\\belimination\\b" to "Eliminación",
        "champion vs\\.? champion" to "Champion vs. Champion",
        "two out of three falls" to "2 de 3 caídas",
        "2 out of 3 falls" to "2 de 3 caídas",
    )

    /**
     * "... for the WWE Undisputed Championship" -> "WWE Undisputed Championship".
     * A leading "the"/"vacant" is stripped.
     */
    private fun findChampionship(text: String): String? {
        Regex("for the ((?:[\\w'.\\-]+ ){0,7}?(?:Championships?|Titles?))", RegexOption.IGNORE_CASE)
            .find(text)?.let { return cleanTitle(it.groupValues[1]) }
        Regex("((?:[A-Z#][\\w'.\\-]*\\s){1,7}(?:Championships?|Titles?))\\b")
            .find(text)?.let { return cleanTitle(it.groupValues[1]) }
        return null
    }

    private fun cleanTitle(s: String): String =
        s.trim()
            .replace(Regex("^(the|vacant)\\s+", RegexOption.IGNORE_CASE), "")
            .replace(Regex("^(singles|tag team|triple threat|fatal four-way|six-woman|six-man)\\s+match\\s+for\\s+the\\s+", RegexOption.IGNORE_CASE), "")
            .trim()

    fun normalizeName(name: String): String {
        val stripped = Normalizer.normalize(name, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
        return stripped.lowercase()
            .replace("'", "").replace("\u2019", "").replace(".", "")
            .replace(Regex("[^a-z0-9]+"), "-").trim('-')
    }

    private fun tokens(item: CardItem): Set<String> {
        if (item.sides.isEmpty()) return setOf(normalizeName(item.title))
        return item.sides.flatMap { s ->
            s.names.flatMap { normalizeName(it).split('-') } +
                (s.team?.let { normalizeName(it).split('-') } ?: emptyList())
        }.filter { it.length >= 3 && it !in setOf("the", "and") }.toSet()
    }

    /**
     * Two entries are the same match when at least 60% of the smaller set of
     * name tokens is shared, whatever titles they carry.
     */
    fun sameMatch(a: CardItem, b: CardItem): Boolean {
        if (a.isMatch != b.isMatch || a.segment != b.segment) return false
        val ta = tokens(a); val tb = tokens(b)
        if (ta.isEmpty() || tb.isEmpty()) return false
        return ta.intersect(tb).size.toDouble() / minOf(ta.size, tb.size) >= 0.6
    }

    /**
     * Folds the same match seen by two feeds into one card item. The sides come
     * from whichever holds more names, keeping champion flags from both. Other
     * fields take the primary's value, falling back to the other's.
     */
    fun merge(primary: CardItem, other: CardItem): CardItem {
        val pn = primary.sides.sumOf { it.names.size }
        val on = other.sides.sumOf { it.names.size }
        val sides = if (pn >= on)
            primary.sides.mapIndexed { i, s -> s.copy(champion = s.champion || other.sides.getOrNull(i)?.champion == true) }
        else other.sides.mapIndexed { i, s -> s.copy(champion = s.champion || primary.sides.getOrNull(i)?.champion == true) }
        return primary.copy(
            sides = sides,
            format = primary.format ?: other.format,
            stipulation = primary.stipulation ?: other.stipulation,
            championship = primary.championship ?: other.championship,
            sources = (primary.sources + other.sources).distinct(),
            topic = primary.topic ?: other.topic,
            winner = primary.winner ?: other.winner,
            method = primary.method ?: other.method,
            completed = primary.completed || other.completed,
            rule = primary.rule ?: other.rule,
        )
    }

    /**
     * The finishes this match's stipulation and format normally allow.
     */
    fun normalMethods(item: CardItem): Set<String> {
        val text = (item.stipulation.orEmpty() + " " + item.format.orEmpty()).lowercase()
        if (Regex("tlc|ladder|escalera|money in the bank").containsMatchIn(text)) return setOf("retrieving")
        if (Regex("tables|mesas").containsMatchIn(text)) return setOf("table")
        if (Regex("last (man|woman) standing").containsMatchIn(text)) return setOf("knockout")
        if (Regex("submission|rendici|sumisi|i quit").containsMatchIn(text)) return setOf("submission")
        if (Regex("cage|jaula|cell").containsMatchIn(text)) return setOf("pinfall", "submission", "escaping")
        if (Regex("royal rumble|battle royal|eliminaci|wargames").containsMatchIn(text))
            return setOf("elimination", "pinfall", "submission")
        return setOf("pinfall", "submission")
    }

    /**
     * Reads a declared finish rule from the text ("the match will only be won
     * by submission", "first to make the other submit").
     *
     * null means no such declaration was found.
     */
    fun declaredRule(text: String?): List<String>? {
        text ?: return null
        val t = text.lowercase().replace('\u2019', '\'')

        fun onlyBy(what: String) = Regex(
            "$what[- ]only|only (?:be )?(?:won |win |victory )?(?:by|via|through)" +
            " (?:a )?$what" + "|" + "$what only|(?:can|could) only (?:win|be won) by (?:a )?$what",
        ).containsMatchIn(t)

        // "only by submission" can only mean a submission win; "only by pinfall"
        // only a pinfall.
        if (onlyBy("submissions?")) return listOf("submission")
        if (onlyBy("pinfalls?")) return listOf("pinfall")

        val won = mutableListOf<String>()

        // First-to-score rules name the finish.
        if (Regex("first (?:\\w+ ){0,3}to (?:score|get|earn|win by|win via) (?:a )?(?:pinfall|pin)\\b")
                .containsMatchIn(t)) won.add("pinfall")
        if (Regex("first (?:\\w+ ){0,3}to (?:score|get|earn|win by|win via) (?:a )?submission" +
            "|first (?:\\w+ ){0,3}to make \\S+ (?:\\w+ )?(?:submit|tap)").containsMatchIn(t))
            won.add("submission")

        // Both finishes named together, in either order, with wording that
        // they count.
        val both = Regex("\\b(?:pinfalls?|pins?) (?:and|or|&) submissions?\\b" +
            "|\\bsubmissions? (?:and|or|&) (?:pinfalls?|pins?)\\b")
        val par = both.containsMatchIn(t) &&
            Regex("count|win|won|victor|legal|allow|also|rules?").containsMatchIn(t)
        if (par) won.addAll(listOf("pinfall", "submission"))
        if (Regex("pinfalls? (?:also )?(?:counts?|are legal|allowed)" +
            "|(?:can|could|may) (?:also )?(?:be won|win) (?:by|via) (?:a )?pinfall" +
            "|win(?:ning)? (?:by|via) (?:a )?pinfall").containsMatchIn(t)) won.add("pinfall")
        if (Regex("submissions? (?:also )?(?:counts?|are legal|allowed)" +
            "|(?:can|could|may) (?:also )?(?:be won|win) (?:by|via) (?:a )?submission" +
            "|win(?:ning)? (?:by|via) (?:a )?submission").containsMatchIn(t)) won.add("submission")

        // Pinfall sorts to the front; the rest keep the order they were found in.
        return won.distinct().sortedBy { if (it == "pinfall") 0 else 1 }.ifEmpty { null }
    }

    /**
     * A note on the finish when it isn't one of the match's normal methods,
     * or null.
     */
    fun finishNote(item: CardItem): String? {
        val normal = normalMethods(item)
        item.method?.let { m ->
            if (m in normal) return null
            return methodName(m)
        }
        val rule = item.rule ?: return null
        // A declared rule that only restates the normal finishes says nothing.
        if (rule.toSet() == normal || (normal.containsAll(rule) && rule.size > 1)) return null
        return rule.mapNotNull { methodName(it) }.joinToString(", ")
            .lowercase().replaceFirstChar { it.uppercase() }.ifEmpty { null }
    }

    fun methodName(m: String): String? = when (m) {
        "submission" -> "Sumisión"
        "pinfall" -> "Pinfall"
        "count-out" -> "Cuenta fuera"
        "escaping" -> "Escapando de la jaula"
        "retrieving" -> "Descolgando el título"
        "knockout" -> "Nocaut"
        "table" -> "Mesa"
        "elimination" -> "Eliminación"
        "disqualification" -> "Descalificación"
        "forfeit" -> "Incomparecencia"
        "double" -> "Doble descalificación"
        "no contest" -> "Sin resultado"
        "draw" -> "Empate"
        "referee stoppage" -> "Detenida por el árbitro"
        else -> null
    }
}
