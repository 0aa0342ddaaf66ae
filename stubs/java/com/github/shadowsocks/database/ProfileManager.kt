// Stand-in for the VPN core library's profile store: keeps profiles as JSON in the app's SharedPreferences, ids from 1.
package com.github.shadowsocks.database

import android.content.Context
import com.github.shadowsocks.Core
import com.github.shadowsocks.preference.DataStore
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

object ProfileManager {
    private val store get() = Core.app.getSharedPreferences("profiles", Context.MODE_PRIVATE)

    @Throws(IOException::class)
    fun createProfile(profile: Profile = Profile()): Profile {
        profile.id = (getAllProfiles()?.maxOfOrNull { it.id } ?: 0L) + 1
        updateProfile(profile)
        return profile
    }

    @Throws(IOException::class)
    fun getProfile(id: Long): Profile? = store.getString(id.toString(), null)?.let { read(it) }

    @Throws(IOException::class)
    fun updateProfile(profile: Profile) {
        // Only these nine fields are stored here; the library's profile table also keeps route,
        // DNS, plugin and other settings.
        val json = JSONObject().put("id", profile.id).put("name", profile.name).put("host", profile.host)
            .put("remotePort", profile.remotePort).put("password", profile.password).put("method", profile.method)
            .put("proxyApps", profile.proxyApps).put("bypass", profile.bypass).put("individual", profile.individual)
        // An id with no entry is simply added here, while the library's updateProfile fails unless
        // exactly one existing row was updated.
        store.edit().putString(profile.id.toString(), json.toString()).apply()
    }

    @Throws(IOException::class)
    fun getAllProfiles(): List<Profile>? = store.all.values.map { read(it as String) }.sortedBy { it.id }

    /** Creates one default profile when there is none and makes it the selected one. */
    @Throws(IOException::class)
    fun ensureNotEmpty() {
        if (getAllProfiles().isNullOrEmpty()) DataStore.profileId = createProfile().id
    }

    private fun read(text: String): Profile = try {
        val json = JSONObject(text)
        Profile().apply {
            id = json.getLong("id")
            name = if (json.has("name")) json.getString("name") else null
            host = json.getString("host")
            remotePort = json.getInt("remotePort")
            password = json.getString("password")
            method = json.getString("method")
            proxyApps = json.getBoolean("proxyApps")
            bypass = json.getBoolean("bypass")
            individual = json.getString("individual")
        }
    } catch (e: JSONException) {
        throw IOException(e)
    }
}
