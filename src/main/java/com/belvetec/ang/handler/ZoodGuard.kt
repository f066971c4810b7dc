/*
 * Watches a running VPN core, keeping a small shared connection state that drives beeps, two
 * settings keys and an optional status notification. Service callbacks feed it: onStarted launches
 * the watch coroutine, onStopped cancels it and reports the disconnect after a debounce, and
 * onStartFailed reports failure at once. The watch loop probes the tunnel every period. After two
 * failed probes in a row it checks the device's own internet, then tries other nodes and switches
 * the core to the first one that answers. All background work shares one IO scope, and the state
 * field stops repeated sounds for a state that is already shown.
 */
package com.belvetec.ang.handler

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.core.app.NotificationCompat
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreConfigManager
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.extension.isComplexType
import com.belvetec.ang.ui.main.MainActivity
import com.belvetec.ang.util.LogUtil
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * ZoodVPN guard: plays state sounds, mirrors the connection state to the
 * settings store and a status notification, and while the service runs
 * watches the tunnel, switching to another node when it stops working.
 */
object ZoodGuard {
    private const val CHANNEL = "zood_alerts"
    private const val PERIOD_MS = 20_000L
    private const val NOTIF_ID = 7401
    /**
     * Public keys under which setState mirrors the state code and its user-facing text, so other
     * parts of the app can read the guard's status from the settings store.
     */
    const val KEY_STATE = "zood_guard_state"
    const val KEY_TEXT = "zood_guard_text"
    const val KEY_SOUNDS = "zood_sounds"

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later sounds, debounced
     * stops and watch loops can still be launched in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null
    private var pendingStop: Job? = null
    /**
     * Written by callers and by the watch coroutine on IO threads. It holds the last reported
     * state ("off", "ok", "failed", "nointernet", "switching") and is compared to skip repeated
     * sounds.
     */
    @Volatile
    private var state: String = "off"

    enum class Sound { CONNECTED, DISCONNECTED, SWITCHING, NO_INTERNET, FAILED }

    /**
     * Defaults to true, so sounds play until the setting is stored as false.
     */
    fun soundsOn(): Boolean = MmkvManager.decodeSettingsBool(KEY_SOUNDS, true)

    /** Plays a short beep sequence for the given state. */
    private fun play(s: Sound) {
        if (!soundsOn()) return
        // Plays on the IO scope so the tone delays never block the caller.
        scope.launch {
            var gen: ToneGenerator? = null
            try {
                gen = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90)
                // (toneType, durationMs) pairs
                val seq = when (s) {
                    Sound.CONNECTED -> listOf(
                        ToneGenerator.TONE_PROP_BEEP to 120,
                        ToneGenerator.TONE_PROP_ACK to 200
                    )
                    Sound.DISCONNECTED -> listOf(ToneGenerator.TONE_PROP_NACK to 300)
                    Sound.SWITCHING -> listOf(
                        ToneGenerator.TONE_PROP_BEEP to 90,
                        ToneGenerator.TONE_PROP_BEEP to 90,
                        ToneGenerator.TONE_PROP_BEEP to 90
                    )
                    Sound.NO_INTERNET -> listOf(ToneGenerator.TONE_SUP_ERROR to 700)
                    Sound.FAILED -> listOf(ToneGenerator.TONE_CDMA_ABBR_ALERT to 900)
                }
                // Each tone is followed by a wait of its own length plus 120 ms. For CONNECTED
                // that is a 120 ms tone, a 240 ms wait, a 200 ms tone and a 320 ms wait, about 560
                // ms before the generator is released.
                for ((tone, dur) in seq) {
                    gen.startTone(tone, dur)
                    delay((dur + 120).toLong())
                }
            } catch (e: Exception) {
                LogUtil.w("ru.turbozood.zoodvpn", "ZoodGuard: sound failed: ${e.message}")
            } finally {
                // Runs on success and on failure, so the generator is freed even when startTone
                // throws.
                gen?.release()
            }
        }
    }

    /** Mirror state & a user-facing line to the shared store + status notification. */
    private fun setState(context: Context, newState: String, text: String, notify: Boolean) {
        state = newState
        MmkvManager.encodeSettings(KEY_STATE, newState)
        MmkvManager.encodeSettings(KEY_TEXT, text)
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // With notify false, any notification shown earlier, such as a failure, is removed, so
            // reaching "ok" or "off" clears it.
            if (!notify) {
                nm.cancel(NOTIF_ID)
                return
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val ch = NotificationChannel(CHANNEL, "Состояние подключения", NotificationManager.IMPORTANCE_DEFAULT)
                ch.setSound(null, null) // we beep ourselves, matched to the state
                nm.createNotificationChannel(ch)
            }
            val intent = Intent(context, MainActivity::class.java)
            // NOTIF_ID doubles as the request code, and FLAG_UPDATE_CURRENT makes repeated calls
            // reuse one PendingIntent for opening MainActivity.
            val pi = PendingIntent.getActivity(
                context, NOTIF_ID, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val b = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_direct)
                .setContentTitle("ZoodVPN")
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pi)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
            nm.notify(NOTIF_ID, b.build())
        } catch (e: Exception) {
            LogUtil.w("ru.turbozood.zoodvpn", "ZoodGuard: notification failed: ${e.message}")
        }
    }

    /** Reports a started connection and starts the watchdog. */
    fun onStarted(service: Service) {
        // This must be read before the cancel below. An active pendingStop means onStopped ran
        // less than 3 s ago.
        val wasPending = pendingStop?.isActive == true
        pendingStop?.cancel()
        pendingStop = null
        // A restart within the pending stop window is not announced as a new connection.
        if (!wasPending) play(Sound.CONNECTED)
        setState(service, "ok", "Соединение установлено", notify = false)
        // Cancels any earlier watch loop so only one runs per start.
        loop?.cancel()
        loop = scope.launch { watch(service.applicationContext) }
    }

    /** Stops the watchdog and reports the disconnect after a 3 s debounce window. */
    fun onStopped(service: Service) {
        loop?.cancel()
        loop = null
        val appCtx = service.applicationContext
        pendingStop?.cancel()
        // A start within these 3 s cancels this job, so a quick restart plays neither the
        // disconnect sound nor the connect sound.
        pendingStop = scope.launch {
            delay(3_000)
            play(Sound.DISCONNECTED)
            setState(appCtx, "off", "Соединение разорвано", notify = false)
        }
    }

    /** Drops any pending disconnect report and reports the failed start. */
    fun onStartFailed(service: Service) {
        pendingStop?.cancel()
        pendingStop = null
        play(Sound.FAILED)
        setState(service, "failed", "Не удалось подключиться", notify = true)
    }

    private fun internetInfo(context: Context): Pair<Boolean, String> {
        // Independent HTTP check.
        val http = try {
            val c = URL("https://www.gstatic.com/generate_204").openConnection() as HttpURLConnection
            c.connectTimeout = 5000; c.readTimeout = 5000
            // Only an exact 204 counts. A redirect or a portal page answering 200 is treated as no
            // access.
            val ok = c.responseCode == 204
            c.disconnect(); ok
        } catch (e: Exception) { false }

        // Non-VPN transports present, and whether any network is validated.
        var wifi = false
        var cell = false
        var validated = false
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Scans every non-VPN network. Wi-Fi and cellular flags only pick the message, while
            // "validated" also counts as reachable.
            for (n in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(n) ?: continue
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) wifi = true
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) cell = true
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) validated = true
            }
        } catch (e: Exception) { /* http check decides */ }

        // Either signal is enough to report internet. For example, a failed HTTP check on a
        // validated cellular network still returns true with empty text.
        val reachable = http || validated
        val txt = when {
            reachable -> ""
            // The branch order matters. With Wi-Fi on and cellular off, this more specific text
            // wins over the plain Wi-Fi one.
            wifi && !cell -> "Нет интернета: Wi-Fi подключён, но не выходит в интернет, " +
                "мобильные данные выключены. Проверьте роутер или включите мобильный интернет."
            wifi -> "Нет интернета: Wi-Fi подключён, но не выходит в интернет. " +
                "Проверьте роутер или отключите Wi-Fi."
            cell -> "Нет интернета: мобильная сеть без доступа в интернет. Проверьте баланс " +
                "и сигнал или подключитесь к Wi-Fi."
            else -> "Нет интернета: Wi-Fi и мобильные данные выключены."
        }
        return reachable to txt
    }

    /**
     * Candidate order: nodes from the current node's subscription first, then
     * the rest. Complex config types are skipped.
     */
    private fun candidates(current: String?): List<String> {
        // Drops the current node so the watch loop never probes it again as a candidate.
        val all = MmkvManager.decodeAllServerList().filter { it != current }
        val currentSub = current?.let { MmkvManager.decodeServerConfig(it)?.subscriptionId }
        return all
            .filter { guid ->
                val cfg = MmkvManager.decodeServerConfig(guid) ?: return@filter false
                !cfg.configType.isComplexType()
            }
            .sortedBy { guid ->
                val cfg = MmkvManager.decodeServerConfig(guid)
                // sortedBy is stable, so nodes sharing the current subscription come first in
                // their stored order and the rest follow. When the current node has no
                // subscription, currentSub is null and nodes without a subscription are the ones
                // ranked first.
                if (cfg?.subscriptionId == currentSub) 0 else 1
            }
    }

    // A node counts as alive if a test request through its config succeeds.
    private fun alive(context: Context, guid: String): Boolean = try {
        val r = CoreConfigManager.getV2rayConfig4Speedtest(context, guid)
        // The test needs both a usable speed-test config and a positive measured delay. Any
        // exception counts as dead.
        r.status && CoreNativeManager.measureOutboundDelay(r.content, CoreServiceManager.TEST_URL) > 0
    } catch (e: Exception) { false }

    private suspend fun watch(context: Context) {
        var fails = 0
        // Cancelling loop ends this through the cancellable delay or the check after the probes;
        // the shared scope itself stays active.
        while (scope.isActive) {
            // The wait comes first, so the first probe happens one period (20 s) after the start.
            delay(PERIOD_MS)
            // Ends the loop once the core has stopped without onStopped cancelling it.
            if (!CoreServiceManager.isRunning()) break

            val delayMs = CoreServiceManager.zoodMeasure()
            if (delayMs > 0) {
                if (state != "ok") {
                    play(Sound.CONNECTED)
                    setState(context, "ok", "Соединение восстановлено", notify = false)
                }
                fails = 0
                continue
            }

            // One failure is tolerated. Only a second failure in a row, about 40 s of failed
            // probes, leads to the internet check.
            fails++
            if (fails < 2) continue

            val (hasNet, netMsg) = internetInfo(context)
            if (!hasNet) {
                if (state != "nointernet") {
                    play(Sound.NO_INTERNET)
                    setState(context, "nointernet", netMsg, notify = true)
                }
                // With no internet, switching nodes would not help, so the loop only waits and
                // probes again.
                continue
            }

            // Internet is up but the tunnel is dead → try to rotate to another node.
            if (state != "switching") play(Sound.SWITCHING)
            val cur = MmkvManager.getSelectServer()
            val curName = cur?.let { MmkvManager.decodeServerConfig(it)?.remarks } ?: ""
            setState(
                context, "switching", "Не получается подключиться через «$curName», пробую другие узлы…",
                notify = true
            )

            var switched: String? = null
            // Probes run one at a time and stop at the first live node. With many dead nodes this
            // can take long.
            for (guid in candidates(cur)) {
                if (alive(context, guid)) {
                    switched = guid
                    break
                }
            }
            // The probes block, so a stop during them is seen only here: no switch on a stopped core.
            currentCoroutineContext().ensureActive()

            if (switched != null) {
                val name = MmkvManager.decodeServerConfig(switched)?.remarks ?: ""
                LogUtil.i("ru.turbozood.zoodvpn", "ZoodGuard: switching $curName -> $name")
                CoreServiceManager.zoodSwitchTo(switched)
                setState(context, "switching", "Переключаюсь на «$name»…", notify = true)
                // One more failed tick is enough to check again.
                fails = 1
            } else {
                if (state != "failed") play(Sound.FAILED)
                setState(
                    context, "failed",
                    "Не удаётся подключиться ни к одному узлу. Интернет есть — возможно, узлы заблокированы. Попробую снова через минуту.",
                    notify = true
                )
                // Together with the wait at the top of the loop, the next attempt comes 60 s
                // later, which matches the minute promised in the message.
                delay(PERIOD_MS * 2)
            }
        }
    }
}
