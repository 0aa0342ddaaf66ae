// Stand-in for the VPN core library's settings: the selected profile and per-app proxy settings, kept in the app's SharedPreferences.
package com.github.shadowsocks.preference

import android.content.Context
import androidx.preference.PreferenceDataStore
import com.github.shadowsocks.Core

/**
 * Unlike the shadowsocks library, which keeps these values in its Room-backed stores, this stub
 * writes them to one private SharedPreferences file and tells each registered listener the key of
 * every put.
 */
object DataStore {
    /** A PreferenceDataStore over SharedPreferences that tells its listeners about every put. */
    class PrivateStore internal constructor() : PreferenceDataStore() {
        private val prefs by lazy { Core.app.getSharedPreferences("settings", Context.MODE_PRIVATE) }
        private val listeners = LinkedHashSet<OnPreferenceDataStoreChangeListener>()

        fun registerChangeListener(listener: OnPreferenceDataStoreChangeListener) {
            listeners.add(listener)
        }

        fun unregisterChangeListener(listener: OnPreferenceDataStoreChangeListener) {
            listeners.remove(listener)
        }

        private fun changed(key: String) = listeners.toList().forEach { it.onPreferenceDataStoreChanged(this, key) }

        override fun putString(key: String, value: String?) {
            prefs.edit().putString(key, value).apply()
            changed(key)
        }

        override fun getString(key: String, defValue: String?): String? = prefs.getString(key, defValue)

        override fun putBoolean(key: String, value: Boolean) {
            prefs.edit().putBoolean(key, value).apply()
            changed(key)
        }

        override fun getBoolean(key: String, defValue: Boolean) = prefs.getBoolean(key, defValue)

        override fun putLong(key: String, value: Long) {
            prefs.edit().putLong(key, value).apply()
            changed(key)
        }

        override fun getLong(key: String, defValue: Long) = prefs.getLong(key, defValue)
    }

    val privateStore = PrivateStore()

    var profileId: Long
        get() = privateStore.getLong("profileId", 0)
        set(value) = privateStore.putLong("profileId", value)

    /** Package names of the bypassed apps, one a line. */
    var individual: String
        get() = privateStore.getString("individual", "") ?: ""
        set(value) = privateStore.putString("individual", value)

    var proxyApps: Boolean
        get() = privateStore.getBoolean("proxyApps", false)
        set(value) = privateStore.putBoolean("proxyApps", value)

    var dirty: Boolean
        get() = privateStore.getBoolean("profileDirty", false)
        set(value) = privateStore.putBoolean("profileDirty", value)

    /**
     * Both are fixed in this stub, while the library reads the service mode from its settings and
     * works out direct-boot support from the device.
     */
    val serviceMode = "vpn"
    val directBootAware = false
}
