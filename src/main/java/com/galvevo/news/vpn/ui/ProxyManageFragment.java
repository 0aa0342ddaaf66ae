/*
 * Shows installed launchable apps for per-app proxy selection. onViewCreated turns the per-app
 * proxy setting on in the shadowsocks DataStore, sets up proxied UIDs and builds the adapter over
 * the app list held in ProxyAppHelper. loadApps then rebuilds that shared list on the IO thread
 * and hands it to the adapter on the UI thread, cross-fading the list in over the progress bar. A
 * change listener on the private store is registered in onViewCreated and removed in onDestroy.
 */
package com.galvevo.news.vpn.ui;

import android.animation.Animator;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceDataStore;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.shadowsocks.preference.DataStore;
import com.github.shadowsocks.preference.OnPreferenceDataStoreChangeListener;
import com.galvevo.news.vpn.R;
import com.galvevo.news.vpn.adapter.ProxyAppAdapter;
import com.galvevo.news.vpn.helper.ProxyAppHelper;
import com.galvevo.news.vpn.utils.FirebaseUtils;
import com.galvevo.news.vpn.utils.ThreadUtils;
import com.galvevo.news.vpn.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ProxyManageFragment extends Fragment implements View.OnClickListener,
        OnPreferenceDataStoreChangeListener {

    private PackageManager pm;
    /**
     * Duration in milliseconds of both fades in crossFadeFrom.
     */
    private long shortAnimTime = 250L;
    private ProgressBar progressBar;
    private RecyclerView list;
    private Button subscribeButton;
    private ProxyAppAdapter appAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_proxy_manage, container, false);
        progressBar = root.findViewById(R.id.loading);
        list = root.findViewById(R.id.list);
        subscribeButton = root.findViewById(R.id.fabSubscribe);
        subscribeButton.setOnClickListener(this);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // The store is marked dirty only when this call actually switches proxyApps on.
        if (!DataStore.INSTANCE.getProxyApps()) {
            DataStore.INSTANCE.setProxyApps(true);
            DataStore.INSTANCE.setDirty(true);
        }

        // When a list is kept from an earlier visit, the progress bar is hidden at once. The
        // cached rows then show while the reload runs, and the later cross-fade returns early.
        if (!ProxyAppHelper.Companion.getAppsList().isEmpty()) {
            progressBar.setVisibility(View.GONE);
            List<ProxyAppAdapter.AppItem> appItems = new ArrayList<>();
            for (ProxyAppAdapter.ItemData itemData : ProxyAppHelper.Companion.getAppsList()) {
                if (itemData instanceof ProxyAppAdapter.AppItem) {
                    appItems.add(((ProxyAppAdapter.AppItem) itemData));
                }
            }
            Collections.sort(appItems, (o1, o2) -> {
                boolean p1 = ProxyAppHelper.Companion.isBypassApp(o1, "");
                boolean p2 = ProxyAppHelper.Companion.isBypassApp(o2, "");
                if (p1 && !p2) {
                    return 1;
                }
                if (!p1 && p2) {
                    return -1;
                }

                int order1 = o1.getDisplayOrder();
                int order2 = o2.getDisplayOrder();
                if (order1 != order2) {
                    return order1 - order2;
                }
                return o1.getPackageName().compareTo(o2.getPackageName());
            });
        }

        pm = requireContext().getPackageManager();
        // Proxied UIDs are set up from the individual setting before the adapter is built over the
        // shared list.
        ProxyAppHelper.Companion.initProxiedUids(pm, DataStore.INSTANCE.getIndividual());
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        list.setLayoutManager(layoutManager);
        list.setItemAnimator(itemAnimator);

        appAdapter = new ProxyAppAdapter(this, false, ProxyAppHelper.Companion.getAppsList());

        list.setAdapter(appAdapter);

        // The adapter starts with whatever list is cached, possibly empty, and loadApps replaces
        // it in the background.
        loadApps();
        DataStore.INSTANCE.getPrivateStore().registerChangeListener(this);

        FirebaseUtils.getInstance().report("impression_proxy_management");
    }


    /**
     * Runs on the IO thread. Packages without a launcher entry are skipped. The rest are ordered
     * with non-bypassed apps first, then by display order, then by package name; for two
     * non-bypassed apps with equal order, com.a sorts before com.b. The result replaces the shared
     * list in ProxyAppHelper, which processAdapterUpdate reads.
     */
    private void reload() {
        Map<String, PackageInfo> packages = ProxyAppHelper.Companion.getCachedApps(pm);

        List<ProxyAppAdapter.AppItem> appsList = new ArrayList<>();
        for (Map.Entry<String, PackageInfo> entry : packages.entrySet()) {
            if (!ProxyAppHelper.Companion.hasLauncher(pm, entry.getKey())) {
                continue;
            }
            ProxyAppAdapter.AppItem item = new ProxyAppAdapter.AppItem(pm, entry.getValue().applicationInfo, entry.getKey());
            appsList.add(item);
        }
        Collections.sort(appsList, (o1, o2) -> {
            boolean p1 = ProxyAppHelper.Companion.isBypassApp(o1, "");
            boolean p2 = ProxyAppHelper.Companion.isBypassApp(o2, "");
            if (p1 && !p2) {
                return 1;
            }

            if (!p1 && p2) {
                return -1;
            }

            int order1 = o1.getDisplayOrder();
            int order2 = o2.getDisplayOrder();
            if (order1 != order2) {
                return order1 - order2;
            }

            return o1.getPackageName().compareTo(o2.getPackageName());
        });

        ProxyAppHelper.Companion.setAppsList(appsList);
    }

    private void processAdapterUpdate() {
        if (appAdapter != null) {
            appAdapter.updateData(ProxyAppHelper.Companion.getAppsList());
        }
    }

    public void loadApps() {
        // The adapter update is posted to the UI thread only after reload has stored the new list,
        // so the adapter reads the rebuilt list.
        ThreadUtils.postOnIOThread(() -> {
            reload();
            ThreadUtils.postOnUiThread(() -> {
                processAdapterUpdate();
                crossFadeFrom(list, progressBar);
            });
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onViewCreated.
        DataStore.INSTANCE.getPrivateStore().unregisterChangeListener(this);
    }

    @Override
    public void onPreferenceDataStoreChanged(@NonNull PreferenceDataStore store, @NonNull String key) {

    }

    @Override
    public void onClick(View v) {
        if (v == subscribeButton) {
            Utils.startSubscribeActivity(requireContext(), "proxy_manage");
        }
    }

    /**
     * Returns early when the entering view is already visible and the exiting one is gone, as on
     * the cached-list path. Otherwise the entering view fades to full opacity and the exiting one
     * fades to transparent over shortAnimTime. The exiting view is then set to GONE so it no
     * longer takes layout space; the entering view's visibility is not changed here.
     */
    private void crossFadeFrom(final View enteringView, final View exitingView) {
        enteringView.clearAnimation();
        exitingView.clearAnimation();

        if (enteringView.getVisibility() == View.VISIBLE && exitingView.getVisibility() == View.GONE) {
            return;
        }

        enteringView.animate().alpha(1f).setDuration(shortAnimTime);

        exitingView.animate().alpha(0f)
                .setDuration(shortAnimTime)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        exitingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }

}
