/*
 * Stand-in for the outside web sources (the promotion's site, Wikipedia's API, the streaming
 * service's schedule page, the news feeds and the update files), which no machine here reaches.
 * It serves a folder on a free loopback port: BASE/HOST/PATH answers with the file ROOT/HOST/PATH
 * (a folder, or a path that is empty or ends in '/', with its index.html; 404 when there is none).
 * For en.wikipedia.org/w/api.php it does the MediaWiki API's work, in formatversion=2's shape, over
 * the pages stored as ROOT/en.wikipedia.org/wiki/<Title_with_underscores>.html. It holds no answers
 * of its own: all of them come from the folder.
 */
package com.obrebex.app.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

class StubServer(private val root: File) {
    private var server: HttpServer? = null
    private val wiki = File(root, "en.wikipedia.org/wiki")

    /** Starts serving and returns the base URL, "http://127.0.0.1:PORT". */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { ex -> ex.use { answer(it) } }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(ex: HttpExchange) {
        val raw = ex.requestURI.rawPath.removePrefix("/")
        var code = 200
        var type = "application/json"
        val body = if (raw == "en.wikipedia.org/w/api.php") {
            api(params(ex.requestURI.rawQuery.orEmpty())).toString().toByteArray()
        } else {
            // The file name holds the path as it was sent (still percent-encoded).
            val f = File(root, raw).let { if (it.isDirectory || raw.isEmpty() || raw.endsWith('/')) File(it, "index.html") else it }
                .takeIf { it.isFile }
            type = f?.let { URLConnection.guessContentTypeFromName(it.name) } ?: "application/octet-stream"
            if (f == null) code = 404
            f?.readBytes() ?: "Not found".toByteArray()
        }
        ex.responseHeaders.add("Content-Type", if (type.startsWith("text/")) "$type; charset=utf-8" else type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }

    private fun params(query: String) = query.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun title(t: String) = t.replace('_', ' ').trim()

    private fun page(t: String) = File(wiki, title(t).replace(' ', '_') + ".html").takeIf { it.isFile }

    private fun words(s: String) = s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.toSet()

    private fun api(p: Map<String, String>): JsonObject {
        val t = title(p["page"] ?: p["titles"] ?: "")
        return when {
            p["action"] == "query" && p["list"] == "search" -> buildJsonObject {
                val q = words(p["srsearch"].orEmpty())
                val best = wiki.list().orEmpty().filter { it.endsWith(".html") }.sorted()
                    .map { title(it.removeSuffix(".html")) }
                    .map { it to words(it).count { w -> w in q } }
                    .filter { it.second > 0 }.maxByOrNull { it.second }?.first
                putJsonObject("query") { putJsonArray("search") { if (best != null) addJsonObject { put("ns", 0); put("title", best) } } }
            }
            p["action"] == "query" -> buildJsonObject {
                putJsonObject("query") {
                    putJsonArray("pages") {
                        addJsonObject { put("ns", 0); put("title", t); if (page(t) == null) put("missing", true) }
                    }
                }
            }
            p["action"] == "parse" && page(t) != null -> parse(t, p)
            else -> buildJsonObject {
                putJsonObject("error") { put("code", "missingtitle"); put("info", "The page you specified doesn't exist.") }
            }
        }
    }

    private fun level(e: Element): Int? =
        (if (e.hasClass("mw-heading")) e.selectFirst("h2, h3, h4") else e)?.tagName()
            ?.let { Regex("h([234])").matchEntire(it)?.groupValues?.get(1)?.toInt() }

    /** parse with prop=sections, or prop=text for the whole page or for section=N. */
    private fun parse(t: String, p: Map<String, String>): JsonObject {
        val doc = Jsoup.parse(page(t)!!, "UTF-8")
        // A heading wrapped in div.mw-heading (the parser's newer output) counts as that div.
        val heads = doc.select("h2, h3, h4").map { h -> h.parent()?.takeIf { it.hasClass("mw-heading") } ?: h }
        return buildJsonObject {
            putJsonObject("parse") {
                put("title", t)
                when {
                    p["prop"] == "sections" -> putJsonArray("sections") {
                        heads.forEachIndexed { i, h ->
                            addJsonObject { put("level", level(h).toString()); put("line", h.text()); put("index", "${i + 1}") }
                        }
                    }
                    p["section"] == null -> put("text", doc.body().html())
                    else -> {
                        val h = heads.getOrNull((p["section"]!!.toIntOrNull() ?: 0) - 1)
                            ?: return buildJsonObject { putJsonObject("error") { put("code", "nosuchsection"); put("info", "No such section.") } }
                        // From the heading to the next heading of the same or a higher level.
                        val lv = level(h)!!
                        val part = generateSequence(h) { it.nextElementSibling() }
                            .takeWhile { it === h || (level(it) ?: 9) > lv }
                        put("text", part.joinToString("\n") { it.outerHtml() })
                    }
                }
            }
        }
    }
}
