/*
 * Base class for tabs that show a page from the console server in a WebView. onCreate reads the
 * console address, and setURL joins the subclass path to it, so subclasses call super.onCreate
 * before setURL. initializeWebView must run in onCreateView, because onResume calls loadWeb, which
 * uses the views it finds. Every finished load of a page on the console origin receives the admin
 * id, the token and the feature flag, and then onWebLoaded runs. Every finished load also
 * schedules a message that reveals the page one second later. Swipe-to-refresh and refreshWeb
 * reload the current page with the loading panel showing.
 */
package net.dalbero.iris.ui.fragment.extensible;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Objects;

import net.dalbero.iris.IrisApplication;
import net.dalbero.iris.R;
import net.dalbero.iris.ui.panel.PlaceholderFragment;

public abstract class WebViewFragment extends PlaceholderFragment {
    private static final String LOG_TAG = WebViewFragment.class.getSimpleName();

    protected WebView mContentView;

    /**
     * Command code stored under "CMD" in the message bundle.
     */
    private static final int SHOW_WEB_UI = 0x00;

    /**
     * Delay in milliseconds between a finished page load and the page being shown.
     */
    private static final int SHOW_WEB_DELAY_MILLS = 1000;

    protected IrisApplication mApplication;

    private LinearLayout mLoadingPanel;
    private TextView mBanText;
    private ImageView mLoadingIcon;

    private SwipeRefreshLayout pagerSwipedToRefresh;

    private String mURLPrefix;
    private String mURL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes an attached activity; getActivity is not null-checked here.
        mURLPrefix = ((IrisApplication) getActivity().getApplication()).getConsoleAddress();
        mApplication = (IrisApplication) getActivity().getApplication();
        // Created on the main thread, so its messages are handled there and can touch the views.
        messageHandler = new MessageHandler();
    }

    @Override
    public void onResume() {
        super.onResume();

        loadWeb();
    }

    protected abstract void onWebLoaded();

    public void setTitle(String title) {}

    /**
     * Plain concatenation: a prefix read before onCreate ran would be null and give
     * "null/apps/...".
     */
    public void setURL(String URL) {
        this.mURL = mURLPrefix + URL;
    }

    /**
     * Wires the swipe container and the WebView found in root. featureFlag is captured by the
     * page-finished callback and sent on every load.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void initializeWebView(View root, final int featureFlag) {

        mLoadingPanel = root.findViewById(R.id.ll_loading_panel);
        mLoadingIcon = root.findViewById(R.id.iv_loading);

        pagerSwipedToRefresh = root.findViewById(R.id.swipeContainer);
        pagerSwipedToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshWeb();
            }
        });

        mContentView = root.findViewById(R.id.wv_content);

        mContentView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // Only pages whose origin matches the console get the credentials; any other page
                // is just logged.
                if (isConsolePage(url)) {
                    SharedPreferences sharedPreferences = Objects.requireNonNull(getActivity())
                            .getSharedPreferences("CODE_COLLECTOR",
                                    Context.MODE_PRIVATE);

                    // Defaults to -1 and null when nothing is stored; a null token is concatenated
                    // as the text 'null'.
                    int adminId = sharedPreferences.getInt("admin_id", -1);
                    String token = sharedPreferences.getString("admin_token", null);
                    String js = "javascript:_appIrisInitWeb('"
                            + adminId
                            + "', '"
                            + token
                            + "', '"
                            + featureFlag
                            + "')";
                    Log.d(LOG_TAG, "load js url : " + mURL);
                    mContentView.loadUrl(js);

                    // Called after the init call is queued, so JavaScript sent by a subclass
                    // follows it.
                    onWebLoaded();
                } else {
                    Log.d(LOG_TAG, "page outside console address : " + url);
                }
                // Posted in both branches, so the loading panel always hides even for pages
                // outside the console.
                messageHandler.postShowWebUI();
            }
        });

        mContentView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return true;
            }
        });

        mContentView.setWebChromeClient(new WebChromeClient());
        mContentView.getSettings().setJavaScriptEnabled(true);
        mContentView.getSettings().setDomStorageEnabled(true);
        // Fit the page to the screen width
        mContentView.getSettings().setLoadWithOverviewMode(true);
        mContentView.getSettings().setUseWideViewPort(true);
        mContentView.getSettings().setSupportMultipleWindows(true);
        mContentView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mContentView.setHorizontalScrollBarEnabled(false);
        mContentView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mContentView.getSettings().setAllowFileAccessFromFileURLs(true);
        mContentView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // Registers this fragment object under the name "android" for the page's scripts.
        mContentView.addJavascriptInterface(this, "android");
    }

    private boolean isConsolePage(String url) {
        if (url == null || mURL == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri console = Uri.parse(mURL);
        return Objects.equals(page.getScheme(), console.getScheme())
                && Objects.equals(page.getHost(), console.getHost())
                && page.getPort() == console.getPort();
    }

    /**
     * Also stops the swipe spinner that a pull-to-refresh started.
     */
    protected void finishLoadWeb() {
        mLoadingPanel.setVisibility(View.GONE);
        mContentView.setVisibility(View.VISIBLE);

        pagerSwipedToRefresh.setRefreshing(false);
    }

    /**
     * Hides the WebView until the delayed message calls finishLoadWeb.
     */
    protected void loadWeb() {
        mLoadingPanel.setVisibility(View.VISIBLE);
        mContentView.setVisibility(View.GONE);
        Log.d(LOG_TAG, "load web url : " + mURL);
        mContentView.loadUrl(mURL);
    }

    /**
     * reload repeats whatever page is showing, which may not be mURL.
     */
    protected void refreshWeb() {
        mLoadingPanel.setVisibility(View.VISIBLE);
        mContentView.setVisibility(View.GONE);
        mContentView.reload();
    }

    protected void restoreInstance(Bundle savedInstanceState) {
        mContentView.restoreState(savedInstanceState);
    }

    private MessageHandler messageHandler;

    /**
     * Each page load posts one message; extra messages only hide the panel again.
     */
    private class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            int cmd = msg.getData().getInt("CMD");
            switch (cmd) {
                case SHOW_WEB_UI:
                    finishLoadWeb();
                    break;
                default:
                    Log.e(LOG_TAG, "invalid message : " + cmd);
            }
        }

        void postShowWebUI() {
            Message message = this.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("CMD", SHOW_WEB_UI);
            message.setData(bundle);
            // The page is shown 1000 ms after the load finishes.
            sendMessageDelayed(message, SHOW_WEB_DELAY_MILLS);
        }
    }
}
