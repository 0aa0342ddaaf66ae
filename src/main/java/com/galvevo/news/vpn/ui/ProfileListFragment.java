/*
 * Shows the server node list from ServerNodeHelper in a vertical RecyclerView and returns to the
 * previous screen after a row is clicked. The adapter is filled at creation, and a fetch starts
 * when the helper has no list yet. The onAllServerNodesChanged callback refills the adapter once
 * nodes arrive.
 */
package com.galvevo.news.vpn.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevo.news.vpn.R;
import com.galvevo.news.vpn.VPNActivity;
import com.galvevo.news.vpn.adapter.ProfileAdapter;
import com.galvevo.news.vpn.bean.ServerNode;
import com.galvevo.news.vpn.helper.ServerNodeHelper;
import com.galvevo.news.vpn.utils.FirebaseUtils;

import java.util.List;

public class ProfileListFragment extends Fragment implements View.OnClickListener,
        ServerNodeHelper.ServerNodeHelperListener {

    private RecyclerView recyclerView;
    private ProfileAdapter profileAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_vpn_profile_list, container, false);
        recyclerView = root.findViewById(R.id.list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(itemAnimator);
        profileAdapter = new ProfileAdapter();
        profileAdapter.updateData(ServerNodeHelper.getInstance().getServerNodes());

        // Starts a fetch when no list is loaded and sets this fragment as the adapter's click
        // listener. The fetched list arrives later through onAllServerNodesChanged.
        requestServerNodeInfoIfNeeded();
        recyclerView.setAdapter(profileAdapter);
        // Registered here and removed in onDestroy, so the listener stays registered after
        // onDestroyView until the fragment itself is destroyed.
        ServerNodeHelper.getInstance().addListener(this);

        FirebaseUtils.getInstance().report("profile_page_show");
        return root;
    }

    /**
     * Called through the adapter on a row click. The list is redrawn, and the host's navigation
     * goes back one step when the host is a VPNActivity.
     */
    @Override
    public void onClick(View v) {
        if (profileAdapter != null) {
            profileAdapter.notifyDataSetChanged();
        }
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity instanceof VPNActivity) {
            ((VPNActivity) fragmentActivity).navController.popBackStack();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ServerNodeHelper.getInstance().removeListener(this);
    }

    @Override
    public void onAllServerNodesChanged() {
        List<ServerNode> nodes = ServerNodeHelper.getInstance().getServerNodes();
        if (profileAdapter != null) {
            profileAdapter.updateData(nodes);
        }
    }

    @Override
    public void onCurrentServerNodeChanged() {

    }

    @Override
    public void onFetchServerNodesFailed() {

    }

    /**
     * Returns early before the adapter exists. A null list from the helper triggers a fetch, and
     * the adapter is still given that null list until the callback delivers real nodes.
     */
    private void requestServerNodeInfoIfNeeded() {
        if (profileAdapter == null) {
            return;
        }
        List<ServerNode> serverNodes = ServerNodeHelper.getInstance().getServerNodes();
        if (serverNodes == null) {
            ServerNodeHelper.getInstance().fetchServerNodes();
        }
        profileAdapter.updateData(serverNodes);
        profileAdapter.setOnClickListener(this);
    }


}
