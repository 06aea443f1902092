/*
 * Shows the collector web page in a tab, built on WebViewFragment. onCreate records the tab index
 * in the PageViewModel and gives the base class the page path, which it joins to the console
 * address. onCreateView then turns the application's collector feature switch and the stored admin
 * type into a feature flag for initializeWebView. The base class passes that flag to the page when
 * it finishes loading. Saved WebView state is restored only when the feature is fully enabled.
 */
package net.dalbero.iris.ui.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.dalbero.iris.IrisApplication;
import net.dalbero.iris.R;
import net.dalbero.iris.ui.activity.MainActivity;
import net.dalbero.iris.ui.fragment.extensible.WebViewFragment;
import net.dalbero.iris.ui.panel.PageViewModel;

public class CollectorFragment extends
        WebViewFragment {
    private static final String LOG_TAG = CollectorFragment.class.getSimpleName();

    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Joined directly after the console address by setURL, so it carries its own leading slash.
     */
    private String URL = "/apps/collected.html";

    private IrisApplication mIrisApplication;

    /**
     * The index goes into the arguments bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static CollectorFragment newInstance(int index) {
        CollectorFragment fragment = new CollectorFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host is MainActivity; when no activity is attached,
        // mIrisApplication stays null and onCreateView depends on it.
        MainActivity targetActivity = (MainActivity) getActivity();
        if (targetActivity != null)
            mIrisApplication = (IrisApplication) targetActivity.getApplication();

        PageViewModel pageViewModel = ViewModelProviders.of(this)
                .get(PageViewModel.class);
        // Falls back to 1 when the fragment was built without arguments instead of through
        // newInstance.
        int index = 1;
        if (getArguments() != null) {
            index = getArguments().getInt(ARG_SECTION_NUMBER);
        }
        pageViewModel.setIndex(index);

        setURL(URL);
        setTitle(getResources().getString(R.string.tab_text_collector));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_collect, container, false);

        Log.d(LOG_TAG, "onCreateView");

        SharedPreferences sharedPreferences = mIrisApplication
                .getSharedPreferences("CODE_COLLECTOR", Context.MODE_PRIVATE);

        // A missing admin_type reads as 2, which takes the adminType > 1 branch, so an unset value
        // gives flag 1.
        int adminType = sharedPreferences.getInt("admin_type", 2);

        // feature flag passed to the web page: 0 enabled, 1 not available at this admin level, 2 disabled
        if (!mIrisApplication.getFeatureCollector()) {
            initializeWebView(root,
                    2);
        } else if (adminType > 1) {
            initializeWebView(root,
                    1);
        } else {
            initializeWebView(root,
                    0);
            // Saved state is restored only in the enabled branch; the other two flags always start
            // from a fresh load.
            if (savedInstanceState != null) {
                restoreInstance(savedInstanceState);
            }
        }

        return root;
    }

    @Override
    protected void onWebLoaded() {}

    /**
     * Reloads the page that is showing and hides it behind the loading panel until the delayed
     * reveal.
     */
    public void refreshContent() {
        refreshWeb();
    }
}
