// Stand-in for the VPN core library's service connection: binds a Callback to the in-process tunnel stand-in.
package com.github.shadowsocks.aidl

import android.content.Context
import com.github.shadowsocks.bg.BaseService

class ShadowsocksConnection(private val listenForDeath: Boolean) {
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun trafficUpdated(profileId: Long, stats: TrafficStats)
        fun trafficPersisted(profileId: Long)
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected()
        fun onBinderDied()
    }

    internal var callback: Callback? = null
        private set

    /** Traffic report interval in ms while Connected; 0 reports nothing. */
    var bandwidthTimeout = 0L
        set(value) {
            field = value
            schedule()
        }

    private var lastTx = 0L
    private var lastRx = 0L
    private val traffic = object : Runnable {
        override fun run() {
            // Posted before the callback, which may stop the tunnel and so cancel it.
            BaseService.handler.postDelayed(this, bandwidthTimeout)
            val tx = BaseService.txTotal()
            val rx = BaseService.rxTotal()
            val stats = TrafficStats((tx - lastTx) * 1000 / bandwidthTimeout, (rx - lastRx) * 1000 / bandwidthTimeout, tx, rx)
            lastTx = tx
            lastRx = rx
            callback?.trafficUpdated(BaseService.profileId, stats)
        }
    }

    fun connect(context: Context, callback: Callback) {
        this.callback = callback
        BaseService.connections.add(this)
        callback.onServiceConnected(IShadowsocksService { BaseService.state.ordinal })
        schedule()
    }

    fun disconnect(context: Context) {
        BaseService.connections.remove(this)
        callback = null
        schedule()
    }

    /** (Re)starts the traffic timer when connected, registered and an interval is set; else stops it. */
    internal fun schedule() {
        BaseService.handler.removeCallbacks(traffic)
        if (callback != null && bandwidthTimeout > 0 && BaseService.state == BaseService.State.Connected) {
            lastTx = BaseService.txTotal()
            lastRx = BaseService.rxTotal()
            BaseService.handler.postDelayed(traffic, bandwidthTimeout)
        }
    }
}
