/*
 * Fragment base offering a no-op traffic-update hook for subclasses to override.
 */
package com.galvevo.news.vpn;

import androidx.fragment.app.Fragment;

import com.github.shadowsocks.aidl.TrafficStats;

public class BaseFragment extends Fragment {

    public void onTrafficUpdated(long profileId, TrafficStats stats) {

    }
}
