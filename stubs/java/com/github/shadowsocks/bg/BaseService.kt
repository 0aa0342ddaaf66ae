// Stand-in for the VPN core library's service base: the connection State enum and an in-process tunnel that only moves states and reports traffic.
package com.github.shadowsocks.bg

import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import java.io.IOException

object BaseService {
    /** Order matters: the service reports its state as an ordinal of values(). */
    enum class State(val canStop: Boolean = false) {
        Idle, Connecting(true), Connected(true), Stopping, Stopped
    }

    internal val handler = Handler(Looper.getMainLooper())
    internal val connections = LinkedHashSet<ShadowsocksConnection>()
    internal var state = State.Idle
        private set
    internal var profileId = 0L
        private set
    private var txBase = 0L
    private var rxBase = 0L

    /** While connected the device's traffic goes through the tunnel. TrafficStats answers -1 when unsupported; that counts as 0. */
    private fun txNow() = TrafficStats.getTotalTxBytes().coerceAtLeast(0)

    private fun rxNow() = TrafficStats.getTotalRxBytes().coerceAtLeast(0)

    internal fun txTotal() = (txNow() - txBase).coerceAtLeast(0)

    internal fun rxTotal() = (rxNow() - rxBase).coerceAtLeast(0)

    /** Connecting at once, Connected on the next turn of the main Looper (unless stopped meanwhile). */
    internal fun start() {
        profileId = DataStore.profileId
        txBase = txNow()
        rxBase = rxNow()
        change(State.Connecting)
        handler.post { if (state == State.Connecting) change(State.Connected) }
    }

    internal fun stop() {
        if (!state.canStop) return
        change(State.Stopping)
        handler.post { if (state == State.Stopping) change(State.Stopped) }
    }

    internal fun reload() {
        if (!state.canStop) return
        change(State.Stopping)
        start()
    }

    private fun change(newState: State) {
        state = newState
        val name = try {
            ProfileManager.getProfile(DataStore.profileId)?.name
        } catch (e: IOException) {
            null
        }
        for (connection in connections.toList()) {
            connection.callback?.stateChanged(newState, name, null)
            connection.schedule()
        }
    }
}
