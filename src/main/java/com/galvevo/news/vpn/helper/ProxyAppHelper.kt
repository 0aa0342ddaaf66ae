/*
 * Tracks which apps bypass the VPN profiles, keeping three shared pieces of state in the companion
 * object: a cached map of installed packages, a set of bypassed UIDs, and a newline-separated
 * package list in DataStore.individual. initProxiedUids rebuilds the UID set from the stored list.
 * handleViewHolderClick, disableAppProxy and cleanBypassAppWithUids change both the UID set and
 * the stored list, then copy the list into every profile with bypass switched on. A package
 * broadcast receiver drops the caches, so the next getCachedApps call scans the installed packages
 * again.
 */
package com.galvevo.news.vpn.helper

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import android.util.SparseBooleanArray
import android.widget.Toast
import com.github.shadowsocks.Core
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.DirectBoot
import com.galvevo.news.vpn.R
import com.galvevo.news.vpn.adapter.ProxyAppAdapter

class ProxyAppHelper {

    companion object {
        /**
         * Maps package name to info for apps that request INTERNET, plus the "android" package. It
         * is null before the first scan and after any package add or remove broadcast.
         */
        var cachedApps: MutableMap<String, PackageInfo>? = null
        /**
         * hasLauncher only stores results here while the map is non-null; the receiver resets it
         * to null together with cachedApps.
         */
        var appHasLauncher: HashMap<String, Boolean>? = null

        /**
         * Holds the bypassed UIDs that isBypassApp reads, so initProxiedUids must run first for
         * the flags to match the stored list.
         */
        private val bypassUids = SparseBooleanArray()

        /**
         * Lets the toast in handleViewHolderClick show once per initProxiedUids call.
         */
        private var toastHintShowed = false

        var receiver: BroadcastReceiver? = null

        var appsList: List<ProxyAppAdapter.ItemData> = ArrayList()

        fun getCachedApps(pm: PackageManager): MutableMap<String, PackageInfo> {
            // The receiver is registered only once. It unregisters itself on the first package
            // broadcast and clears both caches, so the next call registers a new receiver and
            // rescans.
            if (receiver == null) {
                receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        context.unregisterReceiver(receiver)
                        receiver = null
                        cachedApps = null
                        appHasLauncher = null
                    }
                }
                val filter = IntentFilter()
                filter.addAction(Intent.ACTION_PACKAGE_ADDED)
                filter.addAction(Intent.ACTION_PACKAGE_REMOVED)
                filter.addDataScheme("package")
                Core.app.registerReceiver(receiver, filter)
            }
            // From API 24 the scan also includes packages that are uninstalled but whose data is
            // kept.
            val flags =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) PackageManager.GET_PERMISSIONS or PackageManager.MATCH_UNINSTALLED_PACKAGES else
                    PackageManager.GET_PERMISSIONS
            // An empty map is scanned again as well, so a scan that found nothing is retried on
            // every call.
            if (cachedApps == null || cachedApps!!.isEmpty()) {
                if (cachedApps == null)
                    cachedApps = HashMap()
                for (pkgInfo in pm.getInstalledPackages(flags)) {
                    // This app itself is never cached, so it can never be selected for bypass.
                    if (!TextUtils.equals(pkgInfo.packageName, Core.app.packageName)) {
                        // The system package "android" is kept even without INTERNET. Any other
                        // package whose permission list is null or lacks INTERNET is skipped.
                        if (!"android".equals(pkgInfo.packageName) &&
                            (pkgInfo.requestedPermissions == null || !listOf(*pkgInfo.requestedPermissions).contains(
                                Manifest.permission.INTERNET
                            )))
                            continue
                        cachedApps!![pkgInfo.packageName] = pkgInfo
                    }
                }
            }

            return cachedApps!!
        }

        fun initProxiedUids(pm: PackageManager, individual: String) {
            toastHintShowed = false
            bypassUids.clear()
            val cachedApps = getCachedApps(pm)
            // individual holds one package name per line; names missing from the cache, being uninstalled
            // or lacking INTERNET, are ignored.
            for (pkg in individual.split("\n")) {
                if (cachedApps.containsKey(pkg)) {
                    val pkgInfo = cachedApps[pkg]
                    if (pkgInfo != null) {
                        if (pkgInfo.applicationInfo != null)
                            bypassUids.put(pkgInfo.applicationInfo!!.uid, true)
                    }
                }
            }
        }

        /* Whether the package has a launcher activity; results are cached in appHasLauncher */
        fun hasLauncher(pm: PackageManager, packageName: String): Boolean {
            // A cached answer is returned directly; otherwise the package is queried for a
            // MAIN/LAUNCHER activity.
            if (appHasLauncher != null && appHasLauncher!!.containsKey(packageName)) {
                return appHasLauncher!![packageName]!!
            } else {
                val launchIntent = Intent()
                launchIntent.action = Intent.ACTION_MAIN
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                launchIntent.setPackage(packageName)
                // Both direct-boot-aware and unaware flags are passed, so the answer does not
                // depend on whether the user has unlocked the device.
                val resolveInfoList =
                    pm.queryIntentActivities(
                        launchIntent,
                        PackageManager.GET_RESOLVED_FILTER or PackageManager.MATCH_DIRECT_BOOT_AWARE or PackageManager.MATCH_DIRECT_BOOT_UNAWARE
                    )
                val hasLauncher = resolveInfoList != null && resolveInfoList.size > 0
                if (appHasLauncher != null) {
                    appHasLauncher!!.put(packageName, hasLauncher)
                }
                return hasLauncher
            }
        }

        /**
         * Replaces the whole selection rather than adding to it. For example, items "a" and "b"
         * leave individual as "a\nb", and only their UIDs stay bypassed.
         */
        fun disableAppProxy(waitDisableList: List<ProxyAppAdapter.AppItem>) {
            bypassUids.clear()
            val disabledPackages = mutableListOf<String?>()
            for (item in waitDisableList) {
                bypassUids.put(item.uid, true)
                disabledPackages.add(item.packageName)
            }
            DataStore.individual = TextUtils.join("\n", disabledPackages)
            applyToAllProfiles()
        }

        fun isBypassAppsEmpty(): Boolean {
            // Only an exactly empty string counts as empty; a list holding just a newline does
            // not.
            return DataStore.individual == ""
        }

        fun isBypassApp(appItem: ProxyAppAdapter.AppItem, from: String): Boolean {
            // SparseBooleanArray returns false for a UID that was never put, so an unknown app
            // counts as proxied.
            return bypassUids[appItem.uid]
        }

        /**
         * With isInit true, packageName is put first and all old entries are kept, with no
         * duplicate check. With false, every entry equal to packageName, ignoring case, is
         * dropped. Blank lines are dropped in both cases. Example: old "a\nb" with "c", true gives
         * "c\na\nb"; old "a\nb" with "B", false gives "a".
         */
        private fun updateIndividual(packageName: String?, isInit: Boolean) {
            val oldIndividual = DataStore.individual
            val packageList = mutableListOf<String?>()
            if (isInit)
                packageList += packageName
            for (pkg in oldIndividual.split("\n")) {
                if (!TextUtils.isEmpty(pkg)) {
                    if (!isInit) {
                        if (!pkg.equals(packageName, ignoreCase = true))
                            packageList += pkg
                    } else
                        packageList += pkg
                }
            }

            DataStore.individual = TextUtils.join("\n", packageList)
        }

        fun handleViewHolderClick(context: Context, appItem: ProxyAppAdapter.AppItem) {
            // Toggles the app: the in-memory UID flag and the stored list are changed together so
            // that they stay in step.
            if (isBypassApp(appItem, "handleVhClick")) {
                bypassUids.delete(appItem.uid)
                updateIndividual(appItem.packageName, false)
            } else {
                bypassUids.put(appItem.uid, true)
                updateIndividual(appItem.packageName, true)
            }
            if (!toastHintShowed)
            {
                Toast.makeText(context, R.string.proxy_toast_msg, Toast.LENGTH_SHORT).show()
                toastHintShowed = true
            }


            applyToAllProfiles()
        }

        fun cleanBypassAppWithUids() {
            DataStore.individual = ""
            bypassUids.clear()
            applyToAllProfiles()
        }

        /**
         * Every profile gets the same list with bypass forced to true. Any exception is printed
         * and swallowed, so DataStore keeps the new list even if a profile update fails.
         */
        private fun applyToAllProfiles() {
            try {
                val profiles = ProfileManager.getAllProfiles()
                val newIndividualStr = DataStore.individual
                profiles?.forEach { profile ->
                    profile.individual = newIndividualStr
                    profile.bypass = true
                    ProfileManager.updateProfile(profile)
                }

                // When direct boot awareness is on, DirectBoot.update is called too, so that path
                // sees the changed profiles.
                if (DataStore.directBootAware) DirectBoot.update(null)
            }catch (e:Exception)
            {
                e.printStackTrace()
            }
        }

        /**
         * Rank given to packages that are absent from freqAppOrder; it is higher than every rank,
         * 1 to 10, assigned below.
         */
        val defaultOrder = 99
        val freqAppOrder: MutableMap<String, Int> = HashMap()
        /**
         * Runs once, when the companion object is initialised, filling ten package names with
         * ranks 1 through 10.
         */
        init {
            freqAppOrder["com.android.chrome"] = 1
            freqAppOrder["com.whatsapp"] = 2
            freqAppOrder["com.google.android.youtube"] = 3
            freqAppOrder["com.google.android.googlequicksearchbox"] = 4
            freqAppOrder["com.instagram.android"] = 5
            freqAppOrder["com.facebook.katana"] = 6
            freqAppOrder["com.android.vending"] = 7
            freqAppOrder["com.facebook.orca"] = 8
            freqAppOrder["com.zhiliaoapp.musically"] = 9
            freqAppOrder["org.telegram.messenger"] = 10
        }
    }

}
