/*
 * Drives the home screen: a row showing the current server, a connect switch with its status text,
 * and a spinner or retry button while the server list loads. onCreateView binds the views and
 * syncs the switch with the VPN state from VpnCoreService. onViewCreated then registers with
 * ServerNodeHelper and either uses the cached node list or shows the retry button after a failed
 * fetch. ServerNodeHelper callbacks swap between the loading, retry and ready layouts, and
 * changeState and connectError are the entry points for VPN state updates from outside.
 */
package com.galvevo.news.vpn.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.shadowsocks.bg.BaseService;
import com.galvevo.news.vpn.App;
import com.galvevo.news.vpn.R;
import com.galvevo.news.vpn.VPNActivity;
import com.galvevo.news.vpn.VpnCoreService;
import com.galvevo.news.vpn.bean.ServerNode;
import com.galvevo.news.vpn.helper.PreferenceHelper;
import com.galvevo.news.vpn.helper.ServerNodeHelper;
import com.galvevo.news.vpn.utils.ThreadUtils;
import com.galvevo.news.vpn.utils.Utils;
import com.galvevo.news.vpn.widget.ServerDialog;
import com.galvevo.news.vpn.widget.SwitchButton;

public class MainFragment extends Fragment implements View.OnClickListener,
        View.OnTouchListener,
        ServerNodeHelper.ServerNodeHelperListener {

    private TextView switchBtnDesc;
    private Button retryLoadServerNodesBtn;
    private CoordinatorLayout profileLayout;
    private SwitchButton switchLayout;
    private ImageView loadingView;
    /**
     * Loaded once and reused when the view is recreated; the retry button also restarts it on the
     * spinner.
     */
    private Animation rotateAnimation;
    private boolean switchLayoutChangedFromVPNState = false;

    /**
     * This runs after onCreateView, so loadingView and the other views are already bound. The
     * rotate animation is loaded once and started on each new view.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Registered here and removed in onDestroyView, so callbacks only arrive while the views
        // bound in onCreateView exist.
        ServerNodeHelper.getInstance().addListener(this);
        if (rotateAnimation == null) {
            rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_anim);
        }
        loadingView.startAnimation(rotateAnimation);

        // A non-empty cached list is decoded at once and the ready layout is shown without waiting
        // for the network. With no cache, the retry button appears only if the last fetch already
        // failed; otherwise the spinner keeps running until a callback arrives.
        String serverNodeListRaw = PreferenceHelper.getInstance().getServerNodeListRawData();
        if (!TextUtils.isEmpty(serverNodeListRaw)) {
            ServerNodeHelper.getInstance().decServerNodeDataAndUpdateProfile(serverNodeListRaw);
            onAllServerNodesChanged();
        } else {
            if (ServerNodeHelper.getInstance().getFetchStatus() == ServerNodeHelper.FetchStatus.FETCH_FAILURE) {
                onFetchServerNodesFailed();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ServerNodeHelper.getInstance().removeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_main, container, false);
        switchLayout = root.findViewById(R.id.switchLayout);
        // The switch stays hidden until a current server node is bound or the node list loads.
        switchLayout.setVisibility(View.GONE);
        switchLayout.setOnClickListener(this);

        switchBtnDesc = root.findViewById(R.id.switchBtnDesc);
        retryLoadServerNodesBtn = root.findViewById(R.id.retry_server_nodes);
        retryLoadServerNodesBtn.setOnClickListener(this);

        loadingView = root.findViewById(R.id.loading);
        profileLayout = root.findViewById(R.id.profileLayout);
        profileLayout.setOnClickListener(this);

        // This only fills the profile row when a current node exists; otherwise the spinner
        // remains.
        bindProfileLayout(root.getContext());

        // Syncs the switch with the service's current state, since the VPN may already be running
        // when this view is created.
        BaseService.State state = VpnCoreService.getInstance().getCurrentState();
        changeState(state);
        return root;
    }

    /**
     * Does nothing when no current node is chosen. With one, it stops the spinner, reveals the
     * switch and fills the row with the flag, country and region, plus a round-trip text and
     * colour derived from the node's timeout. The selected icon is hidden and the arrow is shown.
     */
    private void bindProfileLayout(@NonNull Context context) {
        ServerNode currentServerNode = ServerNodeHelper.getInstance().getCurrentServerNode();
        if (currentServerNode != null) {
            loadingView.setVisibility(View.GONE);
            loadingView.clearAnimation();
            switchLayout.setVisibility(View.VISIBLE);
            switchBtnDesc.setVisibility(View.VISIBLE);

            ImageView icon = profileLayout.findViewById(R.id.nodeIcon);
            Utils.setImageUrl(icon, currentServerNode.country_icon);

            TextView country = profileLayout.findViewById(R.id.nodeCountry);
            country.setText(currentServerNode.country);

            TextView city = profileLayout.findViewById(R.id.nodeCity);
            city.setText(currentServerNode.region);

            TextView roundTripTime = profileLayout.findViewById(R.id.nodeRoundTripTime);
            roundTripTime.setText(Utils.rttString(context, currentServerNode.timeout));
            roundTripTime.setTextColor(Utils.rttColor(context, currentServerNode.timeout));

            ImageView selectedIcon = profileLayout.findViewById(R.id.nodeSelectedIcon);
            selectedIcon.setVisibility(View.GONE);

            ImageView arrowRight = profileLayout.findViewById(R.id.arrowRight);
            arrowRight.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == switchLayout) {
            switchLayout.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Resets to the loading layout before fetching; the outcome comes back through
        // onAllServerNodesChanged or onFetchServerNodesFailed.
        if (v == retryLoadServerNodesBtn) {
            retryLoadServerNodesBtn.setVisibility(View.GONE);

            loadingView.setVisibility(View.VISIBLE);
            loadingView.startAnimation(rotateAnimation);

            switchLayout.setVisibility(View.GONE);
            switchBtnDesc.setVisibility(View.GONE);

            ServerNodeHelper.getInstance().fetchServerNodes();
        }

        if (v == switchLayout) {
            toggle();
        }

        // Opens the server picker dialog, which is skipped when the fragment is no longer attached
        // to an activity.
        if (v == profileLayout) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                ServerDialog dialog = new ServerDialog();
                dialog.show(requireFragmentManager(), "show");
            }
        }
    }

    @Override
    public void onCurrentServerNodeChanged() {
        // getContext is null once the fragment is detached, so the rebind is skipped then.
        if (getContext() !=  null) {
            bindProfileLayout(getContext());
        }
    }

    @Override
    public void onAllServerNodesChanged() {
        // Posted to the UI thread so the views are changed there whatever thread reports the
        // change.
        ThreadUtils.postOnUiThread(() -> {
            loadingView.setVisibility(View.GONE);
            loadingView.clearAnimation();

            retryLoadServerNodesBtn.setVisibility(View.GONE);
            profileLayout.setVisibility(View.VISIBLE);

            switchLayout.setVisibility(View.VISIBLE);
            switchBtnDesc.setVisibility(View.VISIBLE);
        });

    }

    @Override
    public void onFetchServerNodesFailed() {

        ThreadUtils.postOnUiThread(() -> {
            // The cache is read again inside the posted task. When a cached list exists, the
            // current layout is left as is, so a failed refresh does not hide servers already
            // shown.
            String cacheData = PreferenceHelper.getInstance().getServerNodeListRawData();
            if (TextUtils.isEmpty(cacheData)) {
                loadingView.setVisibility(View.GONE);
                loadingView.clearAnimation();
                retryLoadServerNodesBtn.setVisibility(View.VISIBLE);
                profileLayout.setVisibility(View.GONE);

                switchLayout.setVisibility(View.GONE);
                switchBtnDesc.setVisibility(View.GONE);
            }
        });

    }

    public void changeState(BaseService.State state) {
        updateVpnSwitchButton(state);
    }

    /**
     * Shows the switch as off and the status as disconnected after a failed connection.
     */
    public void connectError() {
        updateVpnSwitchButton(BaseService.State.Stopped);

    }

    /**
     * Ignored before the fragment is added or before its views exist, since changeState can be
     * called from outside. The switch is on for Connected, medium for Connecting and off for every
     * stopped or idle state.
     */
    private void updateVpnSwitchButton(BaseService.State state) {
        if (!isAdded()) {
            return;
        }
        if (switchBtnDesc == null || switchLayout == null) {
            return;
        }
        // connectTime is reset on every state and set again only for Connected, so it is non-zero
        // only while Connected is shown. A Connected shown again keeps the time it was first shown.
        long connectTime = App.getInstance().connectTime;
        App.getInstance().connectTime = 0L;
        // Connecting only swaps the text and switch position and keeps the previous text colour.
        // Idle, Stopping and Stopped all show the same disconnected look.
        switch (state) {
            case Idle:
                switchBtnDesc.setText(R.string.disconnected);
                switchBtnDesc.setTextColor(getResources().getColor(R.color.c_938baf_a100));
                switchLayout.update(SwitchButton.STATE_OFF);
                break;
            case Connecting:
                switchBtnDesc.setText(R.string.connecting);
                switchLayout.update(SwitchButton.STATE_MEDIUM);
                break;
            case Connected:
                switchBtnDesc.setText(R.string.connected);
                switchBtnDesc.setTextColor(getResources().getColor(R.color.c_43b8fb_a100));
                switchLayout.update(SwitchButton.STATE_ON);
                App.getInstance().connectTime = connectTime > 0 ? connectTime : System.currentTimeMillis();
                break;
            case Stopping:
                switchBtnDesc.setText(R.string.disconnected);
                switchBtnDesc.setTextColor(getResources().getColor(R.color.c_938baf_a100));
                switchLayout.update(SwitchButton.STATE_OFF);
                break;
            case Stopped:
                switchBtnDesc.setText(R.string.disconnected);
                switchBtnDesc.setTextColor(getResources().getColor(R.color.c_938baf_a100));
                switchLayout.update(SwitchButton.STATE_OFF);
                break;
        }
    }

    /**
     * Delegates to the host, which must be a VPNActivity for the cast to succeed.
     */
    private void toggle() {
        VPNActivity activity = (VPNActivity) getActivity();
        activity.toggle();
    }

}
