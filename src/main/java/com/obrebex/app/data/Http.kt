/*
 * Wraps one shared OkHttpClient for blocking GET requests that run on the IO dispatcher. Each call
 * returns the status code, plus the body only on a successful response. An optional hook receives
 * each request's duration whether the call succeeded or threw.
 */
package com.obrebex.app.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Cliente HTTP mínimo (OkHttp). */
object Http {
    /**
     * A single client is reused for every call: 20 seconds to connect, 30 seconds per read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    const val BROWSER_UA =
        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0 Mobile Safari/537.36"
    const val WIKI_UA = "WWEEventosApp/1.0 (app Android de uso personal)"

    /** Hook opcional, llamado tras cada petición: (url, durMs). */
    @Volatile
    var onRequest: ((String, Long) -> Unit)? = null

    class Response(val code: Int, val body: String?)

    suspend fun get(url: String, userAgent: String = BROWSER_UA): Response =
        withContext(Dispatchers.IO) {
            val t0 = System.currentTimeMillis()
            try {
                getNow(url, userAgent)
            } finally {
                // Sits in finally, so the duration is reported even when execute throws; the
                // exception still propagates afterwards.
                onRequest?.invoke(url, System.currentTimeMillis() - t0)
            }
        }

    /**
     * With the system property "sources.base" set (e.g. http://127.0.0.1:8080), a request for
     * https://HOST/PATH?QUERY goes to BASE/HOST/PATH?QUERY instead; unset, the URL is unchanged.
     */
    fun route(url: String): String {
        val base = System.getProperty("sources.base")?.trimEnd('/') ?: return url
        return base + "/" + url.substringAfter("://")
    }

    private fun getNow(url: String, userAgent: String): Response {
        val req = Request.Builder()
            .url(route(url))
            .header("User-Agent", userAgent)
            .header("Accept-Language", "en-US,en;q=0.9")
            .build()
        // use closes the response; a non-2xx code gives a null body, so callers must check code.
        return client.newCall(req).execute().use { resp ->
            Response(resp.code, if (resp.isSuccessful) resp.body?.string() else null)
        }
    }
}
