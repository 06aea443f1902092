/*
 * Shows the emitter web page and keeps it in step with the emitter's state. The feature flag is
 * chosen the same way as for the collector, except that a disabled feature sends 3. When the page
 * finishes loading, the base class calls onWebLoaded. That method reads the socket status and the
 * device serial number and pushes them to the page through a JavaScript call. While the fragment
 * is resumed, a local broadcast receiver listens for the emit event. On each event it sends the
 * application's current emit code to the page as JSON. Registration happens in onResume and
 * removal in onPause, so the two must stay paired.
 */
package net.dalbero.iris.ui.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;

import java.util.Objects;

import net.dalbero.iris.IrisApplication;
import net.dalbero.iris.R;
import net.dalbero.iris.cloud.ICloudClient;
import net.dalbero.iris.model.EmitCode;
import net.dalbero.iris.service.IrisService;
import net.dalbero.iris.ui.activity.MainActivity;
import net.dalbero.iris.ui.fragment.extensible.WebViewFragment;
import net.dalbero.iris.ui.panel.PageViewModel;

/**
 * Fragment to used to display emitter tab
 */
public class EmitterFragment extends
        WebViewFragment {

    private static final String LOG_TAG = EmitterFragment.class.getSimpleName();

    String URL = "/apps/emitter.html";

    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Holds the last socket status read in onWebLoaded; it is 0 until the first load.
     */
    private int mConnected;
    private String mDeviceSN = "default";

    private IrisApplication mIrisApplication;

    /**
     * An inner class, so it reads mIrisApplication and writes to this fragment's WebView.
     */
    private class EmitEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter already admits only this action.
            if (Objects.equals(intent.getAction(), "net.dalbero.EMIT_EVENT")) {
                EmitCode code = mIrisApplication.getEmitterCode();
                updateEmitInformation(code);
            }
        }
    }

    LocalBroadcastManager mEventManager;
    EmitEventReceiver mEventReceiver;

    public static EmitterFragment newInstance(int index) {
        EmitterFragment fragment = new EmitterFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity targetActivity = (MainActivity) getActivity();
        if (targetActivity != null)
            mIrisApplication = (IrisApplication) targetActivity.getApplication();

        PageViewModel pageViewModel = ViewModelProviders.of(this)
                .get(PageViewModel.class);
        int index = 1;
        if (getArguments() != null) {
            index = getArguments().getInt(ARG_SECTION_NUMBER);
        }
        pageViewModel.setIndex(index);

        setURL(URL);
        setTitle(getResources().getString(R.string.tab_text_emitter));

        // Local broadcasts stay inside this app's process.
        mEventManager = LocalBroadcastManager.getInstance(mIrisApplication);

        mEventReceiver = new EmitEventReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again on every resume and removed on every pause, so at most one registration
        // is live at a time.
        mEventManager.registerReceiver(mEventReceiver,
                new IntentFilter("net.dalbero.EMIT_EVENT"));
    }

    @Override
    public void onPause() {
        super.onPause();
        mEventManager.unregisterReceiver(mEventReceiver);
    }

    private void updateConnectionStatus(int connected, String deviceSN) {
        // Both values are placed inside single-quoted JavaScript arguments. For example, a status
        // of 1 with serial "--" gives javascript:_appIrisSetConnected('1', '--').
        String js = "javascript:_appIrisSetConnected('" + connected + "', '" + deviceSN + "')";
        mContentView.loadUrl(js);
    }

    private void updateEmitInformation(EmitCode emitCode) {
        // Gson serializes the whole EmitCode, and the JSON text reaches the page as one
        // single-quoted string argument.
        String jsonEmitCode = new Gson().toJson(emitCode);
        String js = "javascript:_appIrisUpdateEmit('" + jsonEmitCode + "')";
        mContentView.loadUrl(js);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_emitter, container, false);

        Log.d(LOG_TAG, "onCreateView");

        SharedPreferences sharedPreferences = mIrisApplication
                .getSharedPreferences("CODE_COLLECTOR", Context.MODE_PRIVATE);

        // A missing admin_type reads as 2, which takes the adminType > 1 branch and sends flag 1.
        int adminType = sharedPreferences.getInt("admin_type", 2);

        // feature flag passed to the web page: 0 enabled, 1 not available at this admin level, 3 disabled
        if (!mApplication.getFeatureEmitter()) {
            initializeWebView(root,
                    3);
        } else if (adminType > 1) {
            initializeWebView(root,
                    1);
        } else {
            initializeWebView(root,
                    0);

            // Saved state is restored only in the enabled branch.
            if (savedInstanceState != null) {
                restoreInstance(savedInstanceState);
            }
        }

        return root;
    }

    @Override
    protected void onWebLoaded() {
        // "--" reaches the page when the service or its cloud client is not available.
        String deviceSN = "--";
        if (mIrisApplication != null) {
            // Refreshed on every page load, so a reload picks up the current socket status.
            mConnected = mIrisApplication.getEmitterSocketStatus();
            IrisService irisService = mIrisApplication.getBackgroundService();
            if (irisService != null) {
                ICloudClient cloudClient = irisService.getCloudClient();
                if (cloudClient != null) {
                    deviceSN = cloudClient.getDeviceSN();
                }
            }
        } else {
            Log.d(LOG_TAG, "application instance is null");
        }

        Log.d(LOG_TAG, "Emitter web on load, connect status = " + mConnected);
        // Runs after the base class has queued its _appIrisInitWeb call, so the page receives the
        // init call first.
        updateConnectionStatus(mConnected, deviceSN);
    }

    public void refreshContent() {
        refreshWeb();
    }
}
