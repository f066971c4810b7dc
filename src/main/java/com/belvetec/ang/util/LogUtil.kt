/*
 * Mirrors info, warning and error lines to android.util.Log and also keeps each one, formatted, in
 * a deque of the last 500. recent() returns a snapshot of that deque, and every read or write of
 * it holds the deque's own lock.
 */
package com.belvetec.ang.util

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** android.util.Log, keeping the last [MAX] lines ("HH:mm:ss L tag: msg"). */
object LogUtil {
    private const val MAX = 500
    private val lines = ArrayDeque<String>()

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        keep('I', tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
        keep('W', tag, msg)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, msg, tr)
        // The throwable is kept through its toString, so a stored line has the exception's class
        // and message but no stack trace.
        keep('E', tag, if (tr == null) msg else "$msg: $tr")
    }

    fun recent(): List<String> = synchronized(lines) { lines.toList() }

    private fun keep(level: Char, tag: String, msg: String) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe, and
        // this runs outside the lock.
        val time = SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date())
        synchronized(lines) {
            lines.addLast("$time $level $tag: $msg")
            // Only one line is added per call, so dropping a single oldest line keeps the size at
            // MAX.
            if (lines.size > MAX) lines.removeFirst()
        }
    }
}
