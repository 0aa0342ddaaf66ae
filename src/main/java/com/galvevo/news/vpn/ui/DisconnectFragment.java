/*
 * Builds the usage report shown after a VPN session. It inflates the layout, shows or hides the
 * native ad area, and fills four text fields with the session duration, server country, server
 * address and traffic. The figures are read once at creation from the VpnCoreService,
 * ServerNodeHelper and PangleHelper singletons, so the screen is a snapshot and does not refresh
 * later.
 */
package com.galvevo.news.vpn.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.github.shadowsocks.aidl.TrafficStats;
import com.galvevo.news.vpn.R;
import com.galvevo.news.vpn.VpnCoreService;
import com.galvevo.news.vpn.bean.ServerNode;
import com.galvevo.news.vpn.helper.ServerNodeHelper;
import com.galvevo.news.vpn.pangle.PangleHelper;
import com.galvevo.news.vpn.utils.Utils;

import java.text.CharacterIterator;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DisconnectFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_usage_report, container, false);
        updateAdViewIfNeeded(root);
        updateUI(root);
        return root;
    }

    /**
     * The ad container is hidden for subscribed users and whenever the disconnect native ad isn't
     * ready. Only an unsubscribed user with a ready ad sees it, and the container is made visible
     * before the ad is placed into it.
     */
    private void updateAdViewIfNeeded(@NonNull View root) {
        if (Utils.isUserSubscribed()) {
            hideNativeAdsContainer(root);
        } else {
            if (!PangleHelper.getInstance().isDisconnectNativeAdsReady()) {
                hideNativeAdsContainer(root);
            }else {
                showNativeAdsContainer(root);
                ViewGroup containerView = root.findViewById(R.id.native_ad_container);
                PangleHelper.getInstance().showDisconnectNativeAds(containerView);
            }
        }
    }

    private void hideNativeAdsContainer(@NonNull View root) {
        View v = root.findViewById(R.id.native_ad_container);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }

    private void showNativeAdsContainer(@NonNull View root) {
        View v = root.findViewById(R.id.native_ad_container);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every value falls back to a neutral default. No traffic stats gives 0 bytes, a start time of
     * zero or less gives a duration of 0, and no current server leaves location and IP empty.
     */
    private void updateUI(@NonNull View root) {
        TrafficStats trafficStat = VpnCoreService.getInstance().getCurrTrafficStats();
        long trafficTotal = 0;
        if (trafficStat != null) {
            // Total traffic is received bytes plus sent bytes.
            trafficTotal = trafficStat.getRxTotal() + trafficStat.getTxTotal();
        }
        long usageTime = 0;
        long startTimeMillis = VpnCoreService.getInstance().getStartConnectTime();
        if (startTimeMillis > 0) {
            usageTime = System.currentTimeMillis() - startTimeMillis;
        }
        String loc = "";
        String ip = "";
        ServerNode serverNode = ServerNodeHelper.getInstance().getCurrentServerNode();
        if (serverNode != null) {
            loc = serverNode.country;
            ip = serverNode.server;
        }

        String format = getString(R.string.connected_info_duration_format);
        TextView usageDurationView = root.findViewById(R.id.usageDurationValue);
        usageDurationView.setText(durationTimeFormat(usageTime, format));

        TextView locView = root.findViewById(R.id.usageLocValue);
        locView.setText(loc);

        TextView ipView = root.findViewById(R.id.usageIpValue);
        ipView.setText(ip);

        TextView trafficView = root.findViewById(R.id.usageTrafficValue);
        trafficView.setText(readableByteCount(trafficTotal));
    }

    /**
     * The duration is treated as a moment after the epoch and formatted in UTC, so no time zone
     * offset is added. With an HH:mm:ss pattern, 3,725,000 ms gives 01:02:05. A pattern that the
     * formatter rejects yields an empty string.
     */
    private String durationTimeFormat(long time, String format) {
        String durationTime = "";
        try {
            Date date = new Date(time);
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            durationTime = formatter.format(date);
        } catch (Exception ignored) {
        }
        return durationTime;
    }

    /**
     * Magnitudes under 1000 print as whole bytes; larger ones scale by 1000 per step through k, M,
     * G, T, P, E. The 999,950 bound switches unit before rounding would show 1000.0. For example,
     * 1,234,567 divides once to 1234 with the iterator on M and prints 1.2 MB, while 999,949 stays
     * at k and prints 999.9 kB.
     */
    private String readableByteCount(long bytes) {
        if (-1000 < bytes && bytes < 1000) {
            return bytes + " B";
        }
        CharacterIterator ci = new StringCharacterIterator("kMGTPE");
        while (bytes <= -999_950 || bytes >= 999_950) {
            bytes /= 1000;
            ci.next();
        }
        return String.format("%.1f %cB", bytes / 1000.0, ci.current());
    }

}
