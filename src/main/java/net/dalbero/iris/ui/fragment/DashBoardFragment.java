/*
 * Shows the dashboard web page in a tab. The setup matches the other tabs: the index goes to the
 * PageViewModel and the path to the base class. Unlike them, onCreateView checks neither a feature
 * switch nor the admin type and always passes flag 0.
 */
package net.dalbero.iris.ui.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.dalbero.iris.R;
import net.dalbero.iris.ui.fragment.extensible.WebViewFragment;
import net.dalbero.iris.ui.panel.PageViewModel;

/**
 * DashBoard Fragment
 */
public class DashBoardFragment extends WebViewFragment {

    private static final String LOG_TAG = DashBoardFragment.class.getSimpleName();

    String URL = "/apps/dashboard.html";

    private static final String ARG_SECTION_NUMBER = "section_number";

    public static DashBoardFragment newInstance(int index) {
        DashBoardFragment fragment = new DashBoardFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        setTitle(getResources().getString(R.string.tab_text_dash_borad));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dashboard, container, false);

        Log.d(LOG_TAG, "onCreateView");

        // Flag 0 means enabled, and it is sent whatever the stored admin type is.
        initializeWebView(root,
                0);

        // Brings back the WebView's history and page after recreation, when there is saved state.
        if (savedInstanceState != null) {
            restoreInstance(savedInstanceState);
        }
        return root;
    }

    /**
     * Needs no extra page calls after the base class's init call.
     */
    @Override
    protected void onWebLoaded() {
    }

    /**
     * Reloads the current page behind the loading panel.
     */
    public void refreshContent() {
        refreshWeb();
    }
}
