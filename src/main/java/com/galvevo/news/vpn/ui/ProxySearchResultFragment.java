/*
 * Builds the app search page. A vertical list uses a ProxyAppAdapter loaded with ProxyAppHelper's
 * apps. Each text edit passes the current text to the adapter's Filter, which decides which rows
 * to show. The back icon pops the navigation back stack.
 */
package com.galvevo.news.vpn.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevo.news.vpn.R;
import com.galvevo.news.vpn.adapter.ProxyAppAdapter;
import com.galvevo.news.vpn.helper.ProxyAppHelper;

import java.util.ArrayList;

/**
 * App search page. The list starts empty and shows the apps whose label or uid contains the typed
 * text; the back icon returns to the per-app proxy page.
 */
public class ProxySearchResultFragment extends Fragment {

    private ProxyAppAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_proxy_search_result, container, false);
        RecyclerView list = root.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        adapter = new ProxyAppAdapter(this, true, new ArrayList<>());
        // The adapter is made with an empty list and then handed the app list, so the filter has
        // the apps to search from the start.
        adapter.updateData(ProxyAppHelper.Companion.getAppsList());
        list.setAdapter(adapter);

        EditText searchInput = root.findViewById(R.id.searchInput);
        searchInput.addTextChangedListener(new TextWatcher() {
            // Only afterTextChanged acts; the other two callbacks exist because TextWatcher
            // requires them.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Every edit starts a new filter, including clearing the text to an empty string.
            // Android's Filter drops earlier requests that have not run yet, so fast typing ends
            // on the latest text.
            @Override
            public void afterTextChanged(Editable s) {
                // A copy, since the filter reads it on its own thread.
                adapter.getFilter().filter(s.toString());
            }
        });

        // Pops this destination, so the page beneath it in the back stack is shown again.
        root.findViewById(R.id.searchBack).setOnClickListener(v -> NavHostFragment.findNavController(this).popBackStack());
        return root;
    }
}
