/*
 * Process-wide singleton that links the app to the shadowsocks background service. App.onCreate
 * calls initialize to set up Core and a default profile. An activity must then call
 * startCoreService, which registers the VPN-permission launcher and binds once, before toggle or
 * forceDisconnect can act. Service callbacks store the latest state and traffic stats and pass
 * them on to observers, and traffic updates also enforce the force-disconnect time limit.
 */
package com.galvevo.news.vpn;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.text.TextUtils;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.AppCompatActivity;

import com.github.shadowsocks.Core;
import com.github.shadowsocks.aidl.IShadowsocksService;
import com.github.shadowsocks.aidl.ShadowsocksConnection;
import com.github.shadowsocks.aidl.TrafficStats;
import com.github.shadowsocks.bg.BaseService;
import com.github.shadowsocks.database.ProfileManager;
import com.github.shadowsocks.preference.DataStore;
import com.galvevo.news.vpn.helper.ServerNodeHelper;
import com.galvevo.news.vpn.utils.FirebaseUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

public class VpnCoreService implements ShadowsocksConnection.Callback {
    private static VpnCoreService sInstance;
    private Set<VpnCoreServiceObserver> observers = new HashSet<>();
    private BaseService.State state = BaseService.State.Idle;
    private App app;
    private ShadowsocksConnection connection = new ShadowsocksConnection(true);
    private ActivityResultLauncher connect;
    private TrafficStats currTrafficStats = null;

    /**
     * Epoch milliseconds of the last connect request or Connected state; 0 means no connection
     * yet, which turns off the time-limit check.
     */
    private long startConnectTime = 0;


    public static VpnCoreService getInstance() {
        if (sInstance == null) {
            sInstance = new VpnCoreService();
        }

        return sInstance;
    }


    public void initialize(Application app) {
        this.app = (App) app;

        // Core takes a Kotlin KClass, so the Java class is converted through getKClass.
        Core.INSTANCE.init(this.app, getKClass(VPNActivity.class));
        try {
            ProfileManager.INSTANCE.ensureNotEmpty();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void addObserver(VpnCoreServiceObserver observer) {
        observers.add(observer);
    }


    public void removeObserver(VpnCoreServiceObserver observer) {
        observers.remove(observer);
    }

    public BaseService.State getCurrentState() {
        return state;
    }


    public void startCoreService(AppCompatActivity activity) {
        // The null check makes registration and binding happen only once until destroy clears
        // connect, and registerForActivityResult must run before the activity starts. The callback
        // is empty because StartService.parseResult already starts the service.
        if (connect == null) {
            connect = activity.registerForActivityResult(new StartService(), result -> {

            });
            connection.connect(App.getInstance(), this);
            connection.setBandwidthTimeout(1000L);
        }
    }


    public void toggle(boolean reload) {
        // When the current state allows stopping, reload restarts the service and reports nothing,
        // while a plain stop also reports vpn_disconnect.
        if (state.getCanStop()) {
            if (reload)
                Core.INSTANCE.reloadService();
            else {
                Core.INSTANCE.stopService();
                {
                    Map<String, Object> params = new HashMap<>();

                    // The node lookups sit in a try, so a missing current node leaves the map
                    // short but the event is still sent.
                    try {
                        params.put("ip", ServerNodeHelper.getInstance().getCurrentServerNode().server);
                        params.put("region", ServerNodeHelper.getInstance().getCurrentServerNode().country);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    FirebaseUtils.getInstance().report("vpn_disconnect", params);
                }
            }

        } else {
            startConnectTime = System.currentTimeMillis();
            // This throws if startCoreService has not run, since connect is still null; a launch
            // first goes through StartService.getSynchronousResult.
            connect.launch(null);
            {
                Map<String, Object> params = new HashMap<>();

                try {
                    params.put("ip", ServerNodeHelper.getInstance().getCurrentServerNode().server);
                    params.put("region", ServerNodeHelper.getInstance().getCurrentServerNode().country);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FirebaseUtils.getInstance().report("vpn_connect", params);
            }
        }
    }

    @Override
    public void stateChanged(BaseService.State state, String profileName, String msg) {
        onStateChanged(state, profileName, msg);
    }

    private void onStateChanged(BaseService.State state, String profileName, String msg) {
        // The state is stored before observers run so that their getCurrentState calls see it;
        // reaching Connected restarts the time-limit clock from the moment of the real connection.
        this.state = state;
        for (VpnCoreServiceObserver observer : observers) {
            observer.onStateChanged(state, profileName, msg);
        }

        if (state == BaseService.State.Connected) {
            startConnectTime = System.currentTimeMillis();
        }
    }

    public static <T> KClass<T> getKClass(Class<T> jClass) {
        return JvmClassMappingKt.getKotlinClass(jClass);
    }

    @Override
    public void trafficUpdated(long profileId, final TrafficStats stats) {
        currTrafficStats = stats;

        if (startConnectTime > 0) {
            long duration = System.currentTimeMillis() - startConnectTime;

            // With the default 40 minutes the limit is 2,400,000 ms; the clock is not cleared
            // here, so each later traffic update past the limit notifies observers again.
            if (duration >= App.getInstance().forceDisconnectMinutes * 60 * 1000) {
                for (VpnCoreServiceObserver observer : observers) {
                    observer.forceDisconnectAndNotify();
                }

                FirebaseUtils.getInstance().report("disconnect_after_60_minutes");
            }
        }
    }

    @Override
    public void trafficPersisted(long profileId) {
    }

    @Override
    public void onServiceConnected(IShadowsocksService service) {
        BaseService.State state;
        try {
            // The binder reports the state as an ordinal; a remote failure or an out-of-range
            // value falls back to Idle.
            state = BaseService.State.values()[service.getState()];
        } catch (Exception e) {
            state = BaseService.State.Idle;
        }


        stateChanged(state, null, null);

    }

    @Override
    public void onServiceDisconnected() {
        onStateChanged(BaseService.State.Idle, null, null);
    }

    @Override
    public void onBinderDied() {
        // After the service process dies, the binding is dropped and made again so that callbacks
        // resume.
        connection.disconnect(app);
        connection.connect(app, this);
    }

    /**
     * Permission-aware start contract: a launch first asks getSynchronousResult, and only a null
     * return makes the launcher open createIntent's intent and later pass the outcome to
     * parseResult.
     */
    private static class StartService extends ActivityResultContract<Void, Boolean> {
        private Intent cachedIntent = null;

        @Override
        public Intent createIntent(Context context, Void input) {
            return cachedIntent;
        }

        @Override
        public Boolean parseResult(int resultCode, Intent intent) {
            // RESULT_OK means the user granted VPN consent, so the service starts; the registered
            // callback ignores the returned Boolean.
            if (resultCode == Activity.RESULT_OK) {
                Core.INSTANCE.startService();
                return false;
            }

            return true;
        }

        @Override
        public SynchronousResult<Boolean> getSynchronousResult(Context context, Void input) {
            if (TextUtils.equals(DataStore.INSTANCE.getServiceMode(), "vpn")) {
                // In VPN mode, a non-null prepare intent means consent is still needed, so it is
                // cached for createIntent and returning null defers to the activity flow;
                // otherwise the service starts at once.
                Intent intent = VpnService.prepare(context);
                if (intent != null) {
                    cachedIntent = intent;
                    return null;
                }
            }
            Core.INSTANCE.startService();
            return new SynchronousResult<>(false);
        }
    }

    public void destroy() {
        if (connection != null) {
            connection.disconnect(app);
        }

        // Clearing connect lets a later startCoreService register and bind again, and makes
        // forceDisconnect a no-op until then.
        connect = null;
    }

    public TrafficStats getCurrTrafficStats() {
        return currTrafficStats;
    }

    public long getStartConnectTime() {
        return startConnectTime;
    }

    public void forceDisconnect() {
        // Does nothing before startCoreService or after destroy, and stops the service only when
        // the current state allows stopping.
        if (connect == null) return;

        if (state.getCanStop()) {
            Core.INSTANCE.stopService();
        }
    }

    public interface VpnCoreServiceObserver {
        void onStateChanged(BaseService.State state, String profileName, String msg);

        void forceDisconnectAndNotify();
    }
}
