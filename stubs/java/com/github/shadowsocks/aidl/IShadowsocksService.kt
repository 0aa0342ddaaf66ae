// Stand-in for the VPN core library's service binder interface: reports the tunnel state as an ordinal of BaseService.State.
package com.github.shadowsocks.aidl

fun interface IShadowsocksService {
    fun getState(): Int
}
