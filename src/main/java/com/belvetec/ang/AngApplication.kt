package com.belvetec.ang

import android.app.Application
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.ZoodRouting
import com.belvetec.ang.handler.ZoodUpdate
import com.belvetec.ang.ui.main.ZoodEvents
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.launch

class AngApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        application = this
        MMKV.initialize(this)
        CoreNativeManager.initCoreEnv(this)
        ZoodRouting.migrateOnce()
        ZoodRouting.enforcePolicy()
        ZoodRouting.updateListsIfStale()
        ZoodUpdate.notifyUpdated(this)
        if (ZoodUpdate.consumeRestart()) CoreServiceManager.startVService(this)
        ZoodEvents.scope.launch { ZoodUpdate.auto(this@AngApplication) }
    }

    companion object {
        lateinit var application: AngApplication
    }
}
