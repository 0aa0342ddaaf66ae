// Stand-in for the VPN core library's entry object: keeps the app and starts, stops and reloads the in-process tunnel stand-in.
package com.github.shadowsocks

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.github.shadowsocks.bg.BaseService
import kotlin.reflect.KClass

object Core {
    lateinit var app: Application

    /** The activity the service notification would open. */
    private lateinit var configureClass: KClass<out Any>
    var notificationContent = ""
    var iconRes = 0

    fun init(app: Application, configureClass: KClass<out Any>) {
        this.app = app
        this.configureClass = configureClass
    }

    fun updateNotificationChannels() {
        if (Build.VERSION.SDK_INT >= 26) {
            app.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel("service-vpn", "VPN service", NotificationManager.IMPORTANCE_LOW))
        }
    }

    fun startService() = BaseService.start()

    fun stopService() = BaseService.stop()

    fun reloadService() = BaseService.reload()
}
