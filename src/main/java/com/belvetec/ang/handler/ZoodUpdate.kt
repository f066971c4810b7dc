/*
 * Reads a JSON release manifest from a list of update hosts, downloads the APK it names, checks
 * its size and SHA-256, and installs it through a PackageInstaller session, either interactively
 * or in the background. Shared state lives in MMKV settings keys: the cached manifest, the last
 * check time, a per-version auto-attempt stamp, a VPN-restart flag and an "updated from" marker.
 * The background path runs auto(), then check(), then download(), then installSession(). The
 * session result goes to ZoodInstallReceiver with the version and interactive flag as extras. Both
 * flags are written before commit, so the restarted process can read them through consumeRestart()
 * and notifyUpdated().
 */
package com.belvetec.ang.handler

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.belvetec.ang.R
import com.belvetec.ang.receiver.ZoodInstallReceiver
import com.belvetec.ang.util.LogUtil
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * In-app self-update: reads a release manifest from the update hosts and
 * installs the APK through a PackageInstaller session.
 *
 * Transport is HTTP GET via HttpURLConnection - no external HTTP dependency.
 */
object ZoodUpdate {
    // Origins tried in order for every request.
    private const val PATH = ""
    /**
     * A comma-separated system property overrides the default list; split does not trim, so
     * entries must have no spaces around the commas. check() tries the hosts in this order, and
     * download() moves the manifest's own host to the front.
     */
    private val HOSTS = System.getProperty("zood.update.hosts")?.split(',') ?: listOf("https://update.example", "", "https://203.0.113.10")

    /**
     * Sent as the User-Agent on every request made by get().
     */
    fun userAgent(): String = "ZoodVPN-Android/0.5.10"

    private const val KEY_CHECKED = "zood_upd_checked"
    /**
     * available() needs exactly six '|'-separated parts, so a '|' inside any field, such as the
     * version, makes the cached entry unreadable.
     */
    private const val KEY_INFO = "zood_upd_info"  // ver|code|file|sha256|size|absBase
    private const val KEY_RESTART = "zood_upd_restart"
    private const val KEY_UPDATED = "zood_upd_from"  // flag: just installed from this version
    private const val KEY_STATUS = "zood_upd_status"  // last human-readable status line
    private const val KEY_AUTO = "zood_upd_auto"  // "<ver>|<lastTryMs>"
    /**
     * Used both as the notification id and as the PendingIntent request code, so each new update
     * notification replaces the previous one.
     */
    private const val NOTE_ID = 7105
    private const val CHANNEL = "zood_update"
    /**
     * 25 × 60 × 1000 = 1,500,000 ms; RETRY_MS below works out to 21,600,000 ms, which is six
     * hours.
     */
    private const val CHECK_MS = 25L * 60L * 1000L  // check() re-queries no more than this often
    private const val RETRY_MS = 6L * 60L * 60L * 1000L

    /**
     * base is the origin the manifest was fetched from; the download URL is built as base + file.
     */
    data class Info(
        val ver: String,
        val code: Int,
        val file: String,
        val sha256: String,
        val size: Long,
        val base: String
    )

    /** GET with timeout + size cap; throws when the response is not 200. */
    @Throws(IOException::class)
    fun get(
        url: String,
        timeoutMs: Int = 15_000,
        maxBytes: Long = 80L * 1024 * 1024,
        onProgress: ((Long) -> Unit)? = null
    ): ByteArray {
        val conn =
            URL(url).openConnection()
                as HttpURLConnection
        try {
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            // Explicit UA for the update hosts.
            conn.setRequestProperty("User-Agent", userAgent())
            // Reading responseCode sends the request; any status other than 200 throws before the
            // body is read, and the finally block still disconnects.
            if (conn.responseCode != 200) throw IllegalStateException("http ${conn.responseCode}")
            val out = ByteArrayOutputStream()
            conn.inputStream.use { input ->
                val buf = ByteArray(65536)
                var total = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    total += n
                    // The cap is checked after a chunk is written, so one extra chunk can be
                    // buffered before the throw. With maxBytes = size + 1 from download(), a body
                    // of exactly size + 1 bytes passes here and is rejected later by the size
                    // comparison.
                    if (total > maxBytes) throw IllegalStateException("")
                    // Reports cumulative bytes after each chunk, not per-chunk counts.
                    onProgress?.invoke(total)
                }
            }
            return out.toByteArray()
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Produces 64 lowercase hex characters, the same form check() stores after lowercasing the
     * manifest value.
     */
    private fun sha256(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** Human-readable last update-check/install outcome for the settings UI. */
    fun status(): String = MmkvManager.decodeSettingsString(KEY_STATUS) ?: ""

    private fun setStatus(s: String) = MmkvManager.encodeSettings(KEY_STATUS, s)

    /** Last known release, if it's newer than what's installed. */
    fun available(): Info? {
        // Returns null when nothing is cached, the entry is malformed, or the code is not above
        // the built-in threshold. An unparsable size becomes 0. For example,
        // "1.2|4001061|/a.apk|<hash>|1000|<host>" yields an Info with code 4001061.
        val s = MmkvManager.decodeSettingsString(KEY_INFO) ?: return null
        val p = s.split('|')
        if (p.size != 6) return null
        val code = p[1].toIntOrNull() ?: return null
        if (code <= 4001060) return null
        return Info(p[0], code, p[2], p[3], p[4].toLongOrNull() ?: 0L, p[5])
    }

    /**
     * Check the release manifest (rate-limited unless [force]).
     * Never throws; returns the cached result on failure.
     */
    fun check(force: Boolean = false): Info? {
        val last = MmkvManager.decodeSettingsLong(KEY_CHECKED, 0L)
        // A check 10 minutes ago gives 600,000 ms, which is inside the window, so the cached
        // result is returned. A negative difference, from a clock moved back, falls outside the
        // window and forces a new query.
        if (!force && System.currentTimeMillis() - last in 0 until CHECK_MS) return available()
        var lastErr = ""
        // The first host that returns a valid manifest wins and returns from inside the loop;
        // later hosts are tried only after an exception.
        for (host in HOSTS) {
            try {
                val body = get("$host$PATH", timeoutMs = 10_000, maxBytes = 64L * 1024)
                val j = JSONObject(String(body))
                if (j.optString("app") != "ZoodVPN-Android") throw IllegalStateException("not our manifest")
                val info =
                    Info(
                        ver = j.getString("version"),
                        code = j.getInt("code"),
                        file = j.getString("file"),
                        sha256 = j.getString("sha256").lowercase(),
                        size = j.getLong("size"),
                        base = host
                    )
                // file must start with '/' and end in .apk so that host + file forms a URL path.
                // Only the hash length is checked, not that it is hex.
                if (!info.file.matches(Regex("^/.*\\.apk$")) ||
                    info.sha256.length != 64
                ) {
                    throw IllegalArgumentException("bad manifest")
                }
                // The manifest is cached even when it is not newer; available() applies the
                // version filter on read.
                MmkvManager.encodeSettings(
                    KEY_INFO,
                    listOf(info.ver, info.code, info.file, info.sha256, info.size, info.base).joinToString("|")
                )
                // The timestamp is updated only on success, so after a failed check the next call
                // queries again without waiting.
                MmkvManager.encodeSettings(KEY_CHECKED, System.currentTimeMillis())
                val newer = info.code > 4001060
                setStatus(
                    if (newer) {
                        "Доступна версия ${info.ver}"
                    } else {
                        "Установлена последняя версия 0.5.10"
                    }
                )
                return if (newer) info else null
            } catch (e: Exception) {
                // Only the last host's error survives into the status text.
                lastErr = "${Uri.parse(host).host}: ${e.message}"
            }
        }
        setStatus("Не удалось проверить обновления ($lastErr)")
        LogUtil.w("", "ZoodUpdate: check failed: $lastErr")
        // On total failure the cached manifest is returned, which may still offer an update found
        // earlier.
        return available()
    }

    /** Download the APK for [info] and verify it; returns the file. Throws on failure. */
    fun download(
        context: Context,
        info: Info,
        onProgress: (Int) -> Unit
    ): File {
        val dir = File(context.cacheDir, "update").apply { mkdirs() }
        val file = File(dir, "${info.ver}.apk")
        // A version containing path separators or ".." would resolve outside the update directory,
        // so it is rejected before any file is touched.
        if (file.canonicalFile.parentFile != dir.canonicalFile) {
            throw IllegalArgumentException("bad version name")
        }
        // Resume/verify path: a previous download of the same version.
        if (file.length() == info.size && sha256(file.readBytes()) == info.sha256) {
            return file
        }
        // Removes every other file in the directory, including older versions and the current file
        // if it failed verification.
        dir.listFiles()?.forEach { it.delete() }
        var bytes: ByteArray? = null
        var lastErr = ""
        // The manifest's base first, then the other hosts.
        for (host in listOf(info.base) + HOSTS.filter { it != info.base }) {
            try {
                val body =
                    get("$host${info.file}", timeoutMs = 30_000, maxBytes = info.size + 1) { total ->
                        if (info.size > 0) onProgress((total * 100 / info.size).toInt())
                    }
                if (body.size.toLong() != info.size) {
                    throw IllegalStateException("size ${body.size} != ${info.size}")
                }
                if (sha256(body) != info.sha256) throw IllegalStateException("sha256 mismatch")
                bytes = body
                break
            } catch (e: Exception) {
                lastErr = "${Uri.parse(host).host}: ${e.message}"
            }
        }
        // The file is written only after size and hash match, so the cache directory never holds
        // unverified bytes from this path.
        if (bytes == null) throw IllegalStateException(lastErr)
        file.writeBytes(bytes)
        return file
    }

    /**
     * Hand a verified APK to the system installer (foreground/manual path).
     * The PackageInstaller session is used even here. Falls back to
     * ACTION_VIEW if the session install throws.
     * Returns false if the user must first allow installs from this app.
     */
    fun install(
        context: Context,
        apk: File
    ): Boolean {
        // On Android 8+ the app needs the "install unknown apps" permission; this opens that
        // settings page and reports false without installing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            val uri = Uri.parse("package:${context.packageName}")
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return false
        }
        try {
            // Only ver from this Info is used later, for the receiver extra. It is taken from the
            // file name, so a file named "1.2.apk" gives "1.2".
            val v = apk.name.removePrefix("").removeSuffix(".apk")
            installSession(context, apk, Info(v, 0, apk.name, "", apk.length(), ""), interactive = true)
        } catch (e: Exception) {
            LogUtil.w("", "ZoodUpdate: session install failed, falling back: ${e.message}")
            // The FileProvider authority is the package name plus ".cache", and read permission on
            // the URI is granted to the viewer.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.cache", apk)
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }
        // Also returns true when the ACTION_VIEW fallback was used.
        return true
    }

    // ---- auto install (PackageInstaller session, background-friendly) ----------

    /**
     * Download the latest release and install it in the background via a
     * PackageInstaller session (setRequireUserAction NOT_REQUIRED on
     * Android 12+). Safe to call repeatedly; [KEY_AUTO] rate-limits retries.
     */
    fun auto(context: Context) {
        try {
            // check() is rate-limited here, so this may act on the cached manifest; null means
            // there is nothing newer.
            val info = check() ?: return
            // One attempt per version within each retry window.
            val last = MmkvManager.decodeSettingsString(KEY_AUTO)?.split('|')
            // Suppose version 1.2 was tried at time T. A call at T+2h returns here, while a call
            // at T+7h retries. A different version skips the wait.
            if (last != null && last.size == 2 &&
                last[0] == info.ver &&
                System.currentTimeMillis() - (last[1].toLongOrNull() ?: 0L) in 0 until RETRY_MS
            ) {
                return
            }
            // The stamp is written before the download, so failed attempts also count toward the
            // six-hour window.
            MmkvManager.encodeSettings(KEY_AUTO, "${info.ver}|${System.currentTimeMillis()}")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !context.packageManager.canRequestPackageInstalls()
            ) {
                // The notification opens the unknown-sources settings page for this app, since a
                // background install cannot continue without that permission.
                notify(
                    context,
                    "${info.ver}",
                    "",
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}")
                    )
                )
                return
            }
            // Progress is ignored because nothing is shown for background downloads.
            val apk = download(context, info) {}
            LogUtil.i("", "ZoodUpdate: auto-installing ${info.ver}")
            installSession(context, apk, info, interactive = false)
        } catch (e: Exception) {
            // Every failure is logged and swallowed, so callers never see an exception.
            LogUtil.w("", "ZoodUpdate: auto failed: ${e.message}")
        }
    }

    /** True if a VPN transport network is up and owned by this app. */
    private fun ourVpnUp(context: Context): Boolean =
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Below Android 10 the owner uid is not checked, so any active VPN counts as ours
            // there.
            cm.allNetworks.any { n ->
                val caps = cm.getNetworkCapabilities(n) ?: return@any false
                caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                        caps.ownerUid == android.os.Process.myUid())
            }
        } catch (_: Exception) {
            false
        }

    @Throws(IOException::class)
    private fun installSession(
        context: Context,
        apk: File,
        info: Info,
        interactive: Boolean = false
    ) {
        val installer = context.packageManager.packageInstaller
        val params =
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                // Restricts the session to installing this app's own package.
                setAppPackageName(context.packageName)
                setSize(apk.length())
                // Ask for an install without user action where the platform allows it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Only requests a silent install; the system can still ask for confirmation
                    // through the session result.
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE)
                }
            }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite("base.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { input -> input.copyTo(out) }
                // Flushes the written APK to disk before the session is committed.
                session.fsync(out)
            }
            // Remember whether our VPN was up, so it can be restarted afterwards.
            MmkvManager.encodeSettings(KEY_RESTART, ourVpnUp(context))
            // Lets the restarted process report the update.
            MmkvManager.encodeSettings(KEY_UPDATED, "0.5.10")
            // The receiver gets the version and whether to show confirmation directly or through a
            // notification.
            val callback =
                Intent(context, ZoodInstallReceiver::class.java)
                    .putExtra("version", info.ver)
                    .putExtra("interactive", interactive)
            // Using sessionId as the request code keeps PendingIntents for different sessions
            // distinct. On Android 12+ FLAG_MUTABLE is set because the installer adds its result
            // extras to this intent.
            val pending =
                PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    callback,
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                )
            // Commit happens after both flags are saved, because a successful install replaces the
            // running process.
            session.commit(pending.intentSender)
        }
    }

    /** Show Android's own install confirmation: directly when [interactive],
     *  otherwise (or if that fails) through a notification. */
    fun askUser(
        context: Context,
        ver: String,
        confirm: Intent?,
        interactive: Boolean = false
    ) {
        // With no confirmation intent there is nothing to show.
        if (confirm == null) return
        if (interactive) {
            try {
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            } catch (e: Exception) {
                LogUtil.w("", "ZoodUpdate: cannot open the confirmation window: ${e.message}")
            }
        }
        // Reached when the call is non-interactive or when starting the activity threw.
        notify(context, "$ver готово", "Нажмите, чтобы установить", confirm)
    }

    /** Records a failed install. */
    fun failed(
        context: Context,
        ver: String,
        msg: String?
    ) {
        // Clears the restart flag so the VPN is not restarted after a failed install; the "updated
        // from" marker is left as it is.
        MmkvManager.encodeSettings(KEY_RESTART, false)
        setStatus("Обновление $ver не установилось: ${msg ?: ""}")
        LogUtil.w("", "ZoodUpdate: install $ver failed: $msg")
    }

    fun consumeRestart(): Boolean {
        // Read-and-clear: returns true at most once for each time installSession armed the flag.
        val v = MmkvManager.decodeSettingsBool(KEY_RESTART, false)
        if (v) MmkvManager.encodeSettings(KEY_RESTART, false)
        return v
    }

    /** Show "updated to X" exactly once per update. A no-op when the flag was
     *  never armed by our installer. */
    fun notifyUpdated(context: Context) {
        val from = MmkvManager.decodeSettingsString(KEY_UPDATED).orEmpty()
        if (from.isEmpty()) return
        // The marker still equals the running build, so no update has happened yet; it stays set
        // for a later start.
        if (from == "0.5.10") return  // same build; not an update
        // Clear before notifying so this fires only once.
        MmkvManager.encodeSettings(KEY_UPDATED, "")
        setStatus("Установлена последняя версия 0.5.10")
        notify(context, "", "Обновление установлено автоматически", null)
    }

    /** Plain informational notification. */
    private fun notify(
        context: Context,
        title: String,
        text: String,
        target: Intent?
    ) {
        try {
            val nm =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created once on Android 8+; later calls find it and skip this step.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                nm.getNotificationChannel(CHANNEL) == null
            ) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL,
                        "",
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                )
            }
            // Without a target, tapping opens the app's launcher activity. If neither is
            // available, the notification has no tap action.
            val intent =
                (target ?: context.packageManager.getLaunchIntentForPackage(context.packageName))
                    ?.let {
                        PendingIntent.getActivity(
                            context,
                            NOTE_ID,
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    }
            val note =
                NotificationCompat
                    .Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .apply { intent?.let { setContentIntent(it) } }
                    .build()
            // The notification is auto-cancelled on tap and replaces any earlier one with the same
            // id.
            nm.notify(NOTE_ID, note)
        } catch (e: Exception) {
            // Notification problems are logged and never reach the caller.
            LogUtil.w("", "ZoodUpdate: notify failed: ${e.message}")
        }
    }
}
