package com.galvevo.news.vpn.helper;

import android.content.Context;
import android.text.TextUtils;

import com.github.shadowsocks.bg.BaseService;
import com.github.shadowsocks.database.Profile;
import com.github.shadowsocks.database.ProfileManager;
import com.github.shadowsocks.preference.DataStore;
import com.galvevo.news.vpn.App;
import com.galvevo.news.vpn.HeyEnc;
import com.galvevo.news.vpn.R;
import com.galvevo.news.vpn.VpnCoreService;
import com.galvevo.news.vpn.bean.ServerNode;
import com.galvevo.news.vpn.utils.ThreadUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the server node list and the current node. Nodes come from the node API (encrypted, see
 * HeyEnc) and each one is backed by a VPN profile. Listeners are called on the UI thread.
 */
public class ServerNodeHelper {
    private static ServerNodeHelper sInstance;
    private final List<ServerNodeHelperListener> listeners = new ArrayList<>();
    private List<ServerNode> serverNodes;
    private ServerNode currentServerNode;
    private FetchStatus fetchStatus = FetchStatus.FETCH_IDLE;

    public enum FetchStatus {
        FETCH_IDLE,
        FETCHING,
        FETCH_SUCCESS,
        FETCH_FAILURE
    }

    public interface ServerNodeHelperListener {
        void onCurrentServerNodeChanged();

        void onAllServerNodesChanged();

        void onFetchServerNodesFailed();
    }

    private interface ListenerCall {
        void call(ServerNodeHelperListener listener);
    }

    public static ServerNodeHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ServerNodeHelper();
        }
        return sInstance;
    }

    /**
     * Downloads the node list on the IO thread. The list is decoded on the UI thread and kept in
     * PreferenceHelper only when it decodes; a failed request or a list that does not decode ends
     * in FETCH_FAILURE.
     */
    public void fetchServerNodes() {
        fetchStatus = FetchStatus.FETCHING;
        Context context = App.getInstance();
        String apiUrl = context.getString(R.string.node_api_url);
        ThreadUtils.postOnIOThread(() -> {
            String rawData = requestNodeList(apiUrl);
            ThreadUtils.postOnUiThread(() -> {
                if (!TextUtils.isEmpty(rawData) && decServerNodeDataAndUpdateProfile(rawData)) {
                    PreferenceHelper.getInstance().setServerNodeListRawData(rawData);
                    fetchStatus = FetchStatus.FETCH_SUCCESS;
                } else {
                    fetchStatus = FetchStatus.FETCH_FAILURE;
                    notifyListeners(ServerNodeHelperListener::onFetchServerNodesFailed);
                }
            });
        });
    }

    /**
     * Returns the body of a 200 answer, or null for any other answer or a failed request.
     */
    private static String requestNodeList(String apiUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(apiUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Decrypts and parses the raw list, creates or updates one profile per node (matched by host
     * and port) and picks the current node: the one whose profile is DataStore's profile, else the
     * first. Returns false, changing nothing, when the list does not decode.
     */
    public boolean decServerNodeDataAndUpdateProfile(String raw) {
        List<ServerNode> nodes = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(HeyEnc.decryptData(raw));
            List<Profile> profiles = ProfileManager.INSTANCE.getAllProfiles();
            Set<Long> usedProfileIds = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                ServerNode node = new ServerNode();
                node.server = item.getString("server");
                node.server_port = item.getInt("server_port");
                node.password = item.getString("password");
                node.method = item.getString("method");
                node.country = item.optString("country");
                node.country_icon = item.optString("country_icon");
                node.region = item.optString("region");
                node.timeout = item.optInt("timeout");
                node.profileId = updateProfile(node, profiles, usedProfileIds);
                usedProfileIds.add(node.profileId);
                nodes.add(node);
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            return false;
        }

        ServerNode current = null;
        long profileId = DataStore.INSTANCE.getProfileId();
        for (ServerNode node : nodes) {
            if (node.profileId == profileId) {
                current = node;
                break;
            }
        }
        if (current == null && !nodes.isEmpty()) {
            current = nodes.get(0);
            DataStore.INSTANCE.setProfileId(current.profileId);
        }
        serverNodes = nodes;
        currentServerNode = current;
        notifyListeners(ServerNodeHelperListener::onAllServerNodesChanged);
        notifyListeners(ServerNodeHelperListener::onCurrentServerNodeChanged);
        return true;
    }

    /**
     * Profiles already taken by an earlier node of the same list are skipped, so nodes sharing a
     * host and port still get one profile each. Returns the profile id.
     */
    private static long updateProfile(ServerNode node, List<Profile> profiles, Set<Long> usedProfileIds) throws IOException {
        Profile profile = null;
        if (profiles != null) {
            for (Profile p : profiles) {
                if (!usedProfileIds.contains(p.getId()) && TextUtils.equals(p.getHost(), node.server)
                        && p.getRemotePort() == node.server_port) {
                    profile = p;
                    break;
                }
            }
        }
        boolean isNew = profile == null;
        if (isNew) {
            profile = new Profile();
        }
        profile.setName(node.country + " " + node.region);
        profile.setHost(node.server);
        profile.setRemotePort(node.server_port);
        profile.setPassword(node.password);
        profile.setMethod(node.method);
        if (isNew) {
            profile = ProfileManager.INSTANCE.createProfile(profile);
        } else {
            ProfileManager.INSTANCE.updateProfile(profile);
        }
        return profile.getId();
    }

    /**
     * Makes the node current and its profile the one the VPN uses, reloading a running connection
     * so it moves to the new node.
     */
    public void setCurrentServerNode(ServerNode node) {
        currentServerNode = node;
        DataStore.INSTANCE.setProfileId(node.profileId);
        notifyListeners(ServerNodeHelperListener::onCurrentServerNodeChanged);
        if (VpnCoreService.getInstance().getCurrentState() == BaseService.State.Connected) {
            VpnCoreService.getInstance().toggle(true);
        }
    }

    public List<ServerNode> getServerNodes() {
        return serverNodes;
    }

    public ServerNode getCurrentServerNode() {
        return currentServerNode;
    }

    public FetchStatus getFetchStatus() {
        return fetchStatus;
    }

    public void addListener(ServerNodeHelperListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ServerNodeHelperListener listener) {
        listeners.remove(listener);
    }

    /**
     * Posts the call to the UI thread and runs it on a copy of the list, so listeners may remove
     * themselves while being called.
     */
    private void notifyListeners(ListenerCall call) {
        ThreadUtils.postOnUiThread(() -> {
            for (ServerNodeHelperListener listener : new ArrayList<>(listeners)) {
                call.call(listener);
            }
        });
    }
}
