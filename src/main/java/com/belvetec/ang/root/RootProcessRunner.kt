package com.belvetec.ang.root

import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

object RootProcessRunner {
    data class Result(val code: Int, val output: String)

    /**
     * Runs [command] with stderr merged into stdout; at the timeout it is ended and the code is -1:
     * TERM first, which `su` passes on to its shell (KILL would end `su` alone), KILL 3 s later.
     */
    fun run(command: List<String>, timeoutMs: Long): Result {
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        var output = ""
        val reader = thread(isDaemon = true) {
            output = runCatching { process.inputStream.bufferedReader().use { it.readText() } }.getOrDefault("")
        }
        if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
            process.destroy()
            if (!process.waitFor(3000, TimeUnit.MILLISECONDS)) process.destroyForcibly()
            reader.join(1000)
            return Result(-1, output)
        }
        reader.join()
        return Result(process.exitValue(), output)
    }
}
