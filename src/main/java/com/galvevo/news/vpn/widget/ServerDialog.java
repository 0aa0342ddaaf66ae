/*
 * Dialog that lists the server nodes held by the ServerNodeHelper singleton in a vertical
 * RecyclerView, through a ProfileAdapter. It registers itself as a helper listener when its view
 * is built and unregisters in onDestroy; while it is registered, onAllServerNodesChanged reloads
 * the adapter from the helper. If the helper has no list yet, a fetch is started and the adapter
 * gets null in the meantime. Any item click the adapter reports just dismisses the dialog.
 */
package com.galvevo.news.vpn.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevo.news.vpn.R;
import com.galvevo.news.vpn.adapter.ProfileAdapter;
import com.galvevo.news.vpn.bean.ServerNode;
import com.galvevo.news.vpn.helper.ServerNodeHelper;

import java.util.List;

public class ServerDialog extends DialogFragment implements View.OnClickListener, ServerNodeHelper.ServerNodeHelperListener {

    private ProfileAdapter profileAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vpn_profile_list, container, false);
        RecyclerView listView = view.findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        listView.setLayoutManager(layoutManager);
        listView.setItemAnimator(itemAnimator);

        profileAdapter = new ProfileAdapter();
        profileAdapter.updateData(ServerNodeHelper.getInstance().getServerNodes());

        requestServerNodeInfoIfNeeded();
        listView.setAdapter(profileAdapter);
        ServerNodeHelper.getInstance().addListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done in onResume because the dialog window exists by then; the window spans the screen
        // width and its height wraps the content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void requestServerNodeInfoIfNeeded() {
        // The adapter null check means this only acts once onCreateView has built the adapter.
        if (profileAdapter == null) return;
        List<ServerNode> serverNodes = ServerNodeHelper.getInstance().getServerNodes();
        // Only a null list starts the fetch; an empty list does not.
        if (serverNodes == null) {
            ServerNodeHelper.getInstance().fetchServerNodes();
        }
        profileAdapter.updateData(serverNodes);
        profileAdapter.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ServerNodeHelper.getInstance().removeListener(this);
    }


    @Override
    public void onCurrentServerNodeChanged() {

    }

    @Override
    public void onAllServerNodesChanged() {
        List<ServerNode> serverNodes = ServerNodeHelper.getInstance().getServerNodes();
        if (profileAdapter != null) {
            profileAdapter.updateData(serverNodes);
        }
    }

    @Override
    public void onFetchServerNodesFailed() {

    }

}
