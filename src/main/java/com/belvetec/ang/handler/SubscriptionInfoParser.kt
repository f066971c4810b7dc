package com.belvetec.ang.handler

import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SubscriptionInfoParser {
    data class Usage(val text: String, val webPage: String?)

    /** [usageInfo]: "upload=..; download=..; total=..; expire=..[; webpage=<url>]"; else [url]'s site. */
    fun withWebPageFallback(usageInfo: String, url: String): Usage {
        val map = usageInfo.split(';')
            .associate { it.substringBefore('=').trim().lowercase() to it.substringAfter('=', "").trim() }
        val page = map["webpage"]?.takeIf { it.isNotEmpty() } ?: try {
            URI(url.trim()).takeIf { it.scheme.lowercase() in listOf("http", "https") && !it.host.isNullOrEmpty() }
                ?.let { "${it.scheme}://${it.host}" }
        } catch (e: Exception) {
            null
        }
        fun num(key: String) = map[key]?.substringBefore('.')?.toLongOrNull()
        val used = listOfNotNull(num("upload"), num("download")).takeIf { it.isNotEmpty() }?.sum()
        val total = num("total")?.takeIf { it > 0 }
        val expire = num("expire")?.takeIf { it > 0 }
        val parts = mutableListOf<String>()
        if (used != null || total != null) {
            parts += "Использовано ${size(used ?: 0)}" + total?.let { " из ${size(it)}" }.orEmpty()
        }
        if (expire != null) parts += SimpleDateFormat("до dd.MM.yyyy", Locale.ROOT).format(Date(expire * 1000L))
        return Usage(parts.joinToString(" · "), page)
    }

    private fun size(bytes: Long): String = when {
        bytes >= 1L shl 30 -> String.format(Locale.ROOT, "%.1f ГБ", bytes / 1073741824.0)
        else -> "${bytes shr 20} МБ"
    }
}
