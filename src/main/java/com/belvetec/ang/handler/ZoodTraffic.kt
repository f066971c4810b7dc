/*
 * Keeps upload and download byte totals in memory and, on each add or reset, saves them with the
 * latest per-second rates as one pipe-delimited settings string that read parses back into a
 * Snapshot.
 */
package com.belvetec.ang.handler

object ZoodTraffic {

    private const val KEY = "zood_traffic"

    data class Snapshot(
        val up: Long = 0,
        val down: Long = 0,
        val upSpeed: Long = 0,
        val downSpeed: Long = 0,
    )

    private var up = 0L
    private var down = 0L

    @Synchronized
    fun reset() {
        up = 0L
        down = 0L
        write(0L, 0L)
    }

    @Synchronized
    fun add(deltaUp: Long, deltaDown: Long, seconds: Double) {
        up += deltaUp
        down += deltaDown

        // A zero or negative interval counts as one second, so the rate equals the delta; for
        // example, deltaUp 500 over 0.0 seconds gives upSpeed 500.
        val sec = if (seconds > 0) seconds else 1.0

        val upSpeed = (deltaUp / sec).toLong()
        val downSpeed = (deltaDown / sec).toLong()

        write(upSpeed, downSpeed)
    }

    // Stored as "up|down|upSpeed|downSpeed"
    private fun write(upSpeed: Long, downSpeed: Long) {
        MmkvManager.encodeSettings(
            KEY,
            "$up|$down|$upSpeed|$downSpeed",
        )
    }

    fun read(): Snapshot {
        val raw = MmkvManager.decodeSettingsString(KEY)
            ?: return Snapshot()

        val p = raw.split('|')
        // A string without exactly four fields gives an all-zero Snapshot, and each unparseable
        // field falls back to 0 on its own.
        if (p.size != 4) return Snapshot()

        return Snapshot(
            up = p[0].toLongOrNull() ?: 0L,
            down = p[1].toLongOrNull() ?: 0L,
            upSpeed = p[2].toLongOrNull() ?: 0L,
            downSpeed = p[3].toLongOrNull() ?: 0L,
        )
    }
}
