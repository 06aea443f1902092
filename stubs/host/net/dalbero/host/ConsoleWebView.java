/*
 * The WebView engine's part, as the host plays it under Robolectric (which loads no page and
 * runs no JavaScript): it records each URL and javascript: call that the app loads, and
 * reports each page load, and each reload of the page showing, to the WebView's client; a
 * javascript: call loads no page.
 */
package net.dalbero.host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(WebView.class)
public class ConsoleWebView extends ShadowWebView {

    public final List<String> loaded = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loaded.add(url);
        // A javascript: URL is only recorded here; a real WebView runs the script.
        if (!url.startsWith("javascript:")) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }
    }

    @Implementation
    @Override
    protected void reload() {
        super.reload();
        if (getUrl() != null) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(getUrl());
        }
    }
}
