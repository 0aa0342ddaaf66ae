// Stand-in for the VPN core library's traffic record: rates in bytes per second and totals in bytes since connect.
package com.github.shadowsocks.aidl

data class TrafficStats(val txRate: Long, val rxRate: Long, val txTotal: Long, val rxTotal: Long)
