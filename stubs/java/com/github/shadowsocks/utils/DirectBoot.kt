// Stand-in for the VPN core library's direct-boot helper: nothing is copied to device-protected storage (DataStore.directBootAware is false).
package com.github.shadowsocks.utils

import com.github.shadowsocks.database.Profile

object DirectBoot {
    @Suppress("UNUSED_PARAMETER")
    fun update(profile: Profile?) {
    }
}
