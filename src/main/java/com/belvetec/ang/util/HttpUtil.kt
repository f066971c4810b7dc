/*
 * Fetches a URL over HTTP or HTTPS with the request's timeout and optional User-Agent, and returns
 * the body alone or together with the response headers. A non-HTTP URL or any status other than
 * 200 becomes an IOException, and the connection is disconnected on every path out of the request.
 */
package com.belvetec.ang.util

import com.belvetec.ang.dto.UrlContentRequest
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object HttpUtil {
    fun getUrlContentWithUserAgent(req: UrlContentRequest): String = getWithHeaders(req).first

    /** The body and the headers (names lowercased); IOException unless 200. */
    fun getWithHeaders(req: UrlContentRequest): Pair<String, Map<String, String>> {
        // The safe cast turns a non-HTTP scheme such as file: into an IOException before anything
        // is sent.
        val conn = URL(req.url).openConnection() as? HttpURLConnection
            ?: throw IOException("not an http(s) url: ${req.url}")
        try {
            conn.connectTimeout = req.timeout
            conn.readTimeout = req.timeout
            // An empty user agent leaves the connection's default header in place.
            if (req.userAgent.isNotEmpty()) conn.setRequestProperty("User-Agent", req.userAgent)
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code from ${req.url}")
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // The status line comes back under a null key and is dropped here. A header sent
            // twice, for example with values a and b, becomes "a, b".
            val headers = conn.headerFields.entries
                .filter { it.key != null }
                .associate { it.key.lowercase() to it.value.joinToString(", ") }
            return body to headers
        } finally {
            conn.disconnect()
        }
    }
}
