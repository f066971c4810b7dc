package com.belvetec.ang.handler

import android.content.Context
import android.content.Intent
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.util.LogUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A plain-text report of the app's state and recent log, for sending to support. */
object ZoodReport {
    private const val KEY_TIME = "zood_report_time"

    private fun time(ms: Long) = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(ms))

    fun status(): String {
        val t = MmkvManager.decodeSettingsLong(KEY_TIME, 0L)
        return if (t == 0L) "Отчёт ещё не создавался" else "Последний отчёт: ${time(t)}"
    }

    fun make(context: Context): String {
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
        val server = MmkvManager.getSelectServer()?.let { MmkvManager.decodeServerConfig(it)?.remarks }
        val list = ZoodRouting.listInfo()
        return buildString {
            appendLine("ZoodVPN ${version ?: "?"}, отчёт ${time(System.currentTimeMillis())}")
            appendLine("VPN: ${if (CoreServiceManager.isRunning()) "включён" else "выключен"}")
            appendLine(
                "Состояние: ${MmkvManager.decodeSettingsString(ZoodGuard.KEY_STATE) ?: "off"} — " +
                    MmkvManager.decodeSettingsString(ZoodGuard.KEY_TEXT).orEmpty(),
            )
            appendLine("Сервер: ${server ?: "не выбран"}")
            appendLine(
                "Список: ${list.entries} записей, " +
                    if (list.bundled) "встроенный" else "обновлён ${time(list.updatedAt)}",
            )
            appendLine("Обновление: ${ZoodUpdate.status()}")
            appendLine()
            appendLine("Журнал:")
            LogUtil.recent().takeLast(200).forEach { appendLine(it) }
        }
    }

    fun share(context: Context) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Отчёт ZoodVPN")
            .putExtra(Intent.EXTRA_TEXT, make(context))
        context.startActivity(Intent.createChooser(send, "Отправить отчёт").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        MmkvManager.encodeSettings(KEY_TIME, System.currentTimeMillis())
    }
}
