package com.belvetec.ang.root

import android.content.Context
import com.belvetec.ang.util.LogUtil
import java.io.File

/**
 * Minimal runner that executes a shell script via `su`.
 */
object RootShell {

    data class Result(val code: Int, val output: String) {
        val success: Boolean get() = code == 0
    }

    /**
     * Write [script] to a private cache file and run it as root. The file is made readable and
     * writable by the owner only.
     */
    fun runScript(context: Context, name: String, script: String): Result {
        val cacheDir = File(context.filesDir, "sys_cache").apply { mkdirs() }
        val file = File(cacheDir, name).apply {
            writeText(script)
            // Clear read and write for everyone, then grant them back to the owner only; granting
            // alone would keep any existing group or other bits.
            setReadable(false, false)
            setReadable(true, true)
            setWritable(false, false)
            setWritable(true, true)
        }
        // The script is killed with TERM after 25 seconds (KILL 2 seconds later); the path is
        // single-quoted with embedded quotes escaped.
        return exec("timeout -s TERM -k 2 25 sh '${file.absolutePath.replace("'", "'\\''")}'")
    }

    /**
     * The 30-second default exceeds the script's 25 + 2 second limit, so `timeout` normally ends
     * the script first.
     */
    private fun exec(command: String, timeoutSeconds: Long = 30): Result {
        return try {
            val res = RootProcessRunner.run(listOf("su", "-c", command), timeoutSeconds * 1000L)
            Result(res.code, res.output).also {
                if (!it.success) {
                    LogUtil.w("com.example.proxyclient", "RootShell: root command exited ${it.code}: ${it.output.trim()}")
                }
            }
        } catch (e: Exception) {
            // Catching InterruptedException clears the interrupt flag, so restore it for the
            // caller.
            if (e is InterruptedException) Thread.currentThread().interrupt()
            LogUtil.e("com.example.proxyclient", "RootShell: root command failed", e)
            // A thrown exception becomes code -1, so `success` is false.
            Result(-1, e.javaClass.simpleName)
        }
    }
}
