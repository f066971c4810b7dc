package com.belvetec.ang.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.core.content.IntentCompat
import com.belvetec.ang.handler.ZoodUpdate
import com.belvetec.ang.util.LogUtil

/** The installer session's result for a self-update. */
class ZoodInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val ver = intent.getStringExtra("version").orEmpty()
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> ZoodUpdate.askUser(
                context,
                ver,
                IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java),
                intent.getBooleanExtra("interactive", false),
            )
            PackageInstaller.STATUS_SUCCESS -> LogUtil.i("ZoodVPN", "update $ver installed")
            else -> ZoodUpdate.failed(context, ver, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
        }
    }
}
