// Stand-in for MMKV, the native key-value store, whose library does not load on a JVM.
// Each store is a java.util.Properties file, filesDir/mmkv/<id>.properties; values carry a type
// prefix (s, b, l). Loaded on first use, written on each change.
package com.tencent.mmkv

import android.content.Context
import java.io.File
import java.util.Properties

class MMKV private constructor(private val file: File) {
    private val props = Properties().apply {
        if (file.exists()) file.inputStream().use { load(it) }
    }

    @Synchronized
    private fun put(key: String, value: String?): Boolean {
        if (value == null) props.remove(key) else props.setProperty(key, value)
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.outputStream().use { props.store(it, null) }
        return tmp.renameTo(file)
    }

    @Synchronized
    private fun get(key: String, type: Char): String? =
        props.getProperty(key)?.takeIf { it.firstOrNull() == type }?.substring(1)

    fun encode(key: String, value: String?): Boolean = put(key, value?.let { "s$it" })

    fun encode(key: String, value: Boolean): Boolean = put(key, "b$value")

    fun encode(key: String, value: Long): Boolean = put(key, "l$value")

    fun decodeString(key: String): String? = get(key, 's')

    fun decodeBool(key: String, defaultValue: Boolean): Boolean =
        get(key, 'b')?.toBooleanStrictOrNull() ?: defaultValue

    fun decodeLong(key: String, defaultValue: Long): Long = get(key, 'l')?.toLongOrNull() ?: defaultValue

    fun removeValueForKey(key: String) {
        put(key, null)
    }

    companion object {
        private var root: File? = null
        private val stores = HashMap<String, MMKV>()

        @Synchronized
        fun initialize(context: Context): String {
            val dir = File(context.filesDir, "mmkv")
            if (dir != root) stores.clear()
            root = dir
            return dir.path
        }

        @Synchronized
        fun mmkvWithID(id: String): MMKV = stores.getOrPut(id) {
            MMKV(File(checkNotNull(root) { "MMKV.initialize was not called" }, "$id.properties"))
        }
    }
}
