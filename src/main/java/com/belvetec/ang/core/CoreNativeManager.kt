package com.belvetec.ang.core

import android.content.Context
import libv2ray.Libv2ray

object CoreNativeManager {
    fun initCoreEnv(context: Context) = Libv2ray.initCoreEnv(context.filesDir.absolutePath)

    /** Delay in ms through a core started on [config]; <=0 when the server does not answer. */
    fun measureOutboundDelay(config: String, url: String): Long = try {
        Libv2ray.measureOutboundDelay(config, url)
    } catch (e: Exception) {
        -1
    }
}
