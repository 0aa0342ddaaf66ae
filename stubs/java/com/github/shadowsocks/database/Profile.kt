// Stand-in for the VPN core library's profile: one server's connection settings plus per-app proxy settings.
package com.github.shadowsocks.database

class Profile {
    var id = 0L
    var name: String? = null
    var host = "127.0.0.1"
    var remotePort = 8388
    var password = ""
    var method = "aes-256-gcm"
    var proxyApps = false
    var bypass = false
    var individual = ""
}
