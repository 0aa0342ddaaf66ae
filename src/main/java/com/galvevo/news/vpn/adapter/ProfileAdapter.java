/*
 * Shows server nodes as RecyclerView rows and lets a tap change the current node in
 * ServerNodeHelper. updateData replaces the whole list. onBindViewHolder hands each row its node.
 * The ViewHolder keeps that node so its onClick can write it to ServerNodeHelper before calling
 * the one outer listener. Whether a row shows the selected mark is decided only when it is bound.
 */
package com.galvevo.news.vpn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevo.news.vpn.R;
import com.galvevo.news.vpn.bean.ServerNode;
import com.galvevo.news.vpn.helper.ServerNodeHelper;
import com.galvevo.news.vpn.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Server node rows. The current node carries the selected mark; tapping a row makes its node
 * current and then calls the click listener.
 */
public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ViewHolder> {

    private List<ServerNode> serverNodes = new ArrayList<>();
    private View.OnClickListener onClickListener;

    /**
     * A null list shows no rows.
     */
    public void updateData(List<ServerNode> nodes) {
        // Takes a copy, so later changes to the caller's list do not alter the rows RecyclerView
        // has already counted. notifyDataSetChanged rebinds every row, which also redraws the
        // selected marks.
        serverNodes = nodes == null ? new ArrayList<>() : new ArrayList<>(nodes);
        notifyDataSetChanged();
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(serverNodes.get(position));
    }

    @Override
    public int getItemCount() {
        return serverNodes.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView nodeIcon;
        private final TextView nodeCountry;
        private final TextView nodeCity;
        private final TextView nodeRoundTripTime;
        private final ImageView nodeSelectedIcon;
        private ServerNode serverNode;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            nodeIcon = itemView.findViewById(R.id.nodeIcon);
            nodeCountry = itemView.findViewById(R.id.nodeCountry);
            nodeCity = itemView.findViewById(R.id.nodeCity);
            nodeRoundTripTime = itemView.findViewById(R.id.nodeRoundTripTime);
            nodeSelectedIcon = itemView.findViewById(R.id.nodeSelectedIcon);
            // The arrow is hidden on every row of this list.
            itemView.findViewById(R.id.arrowRight).setVisibility(View.GONE);
            itemView.setOnClickListener(this);
        }

        void bind(ServerNode node) {
            serverNode = node;
            Context context = itemView.getContext();
            Utils.setImageUrl(nodeIcon, node.country_icon);
            nodeCountry.setText(node.country);
            nodeCity.setText(node.region);
            nodeRoundTripTime.setText(Utils.rttString(context, node.timeout));
            nodeRoundTripTime.setTextColor(Utils.rttColor(context, node.timeout));
            // This compares references, not values, so the node must be the very object
            // ServerNodeHelper holds. A refetch builds new ServerNode objects, so rows bound from
            // an older list show no mark until updateData gets the new list.
            boolean selected = node == ServerNodeHelper.getInstance().getCurrentServerNode();
            nodeSelectedIcon.setVisibility(selected ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            // The current node is set before the listener runs, so the listener already sees the
            // new node. setCurrentServerNode also reloads a connected VPN onto this node.
            ServerNodeHelper.getInstance().setCurrentServerNode(serverNode);
            if (onClickListener != null) {
                onClickListener.onClick(v);
            }
        }
    }
}
