/*
 * Tests MainActivity: its three tabs and the title, the info icon, when IrisService starts
 * depending on storage permissions, and the web pages the tabs load. Pages are checked through the
 * ConsoleWebView shadow, whose loaded list records each URL and javascript: call. webView finds a
 * tab's WebView among the attached fragments; pageCalls waits for the init call, then joins the
 * list so the order of calls can be checked with startsWith and contains. launchMain seeds a
 * stored admin so MainActivity can be built directly without signing in.
 */
package net.dalbero.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import net.dalbero.host.ConsoleWebView;
import net.dalbero.iris.service.IrisService;
import net.dalbero.iris.ui.activity.InfoActivity;
import net.dalbero.iris.ui.activity.MainActivity;
import net.dalbero.iris.ui.fragment.CollectorFragment;
import net.dalbero.iris.ui.fragment.DashBoardFragment;
import net.dalbero.iris.ui.fragment.EmitterFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

public class MainScreenTest extends AppTestBase {

    /**
     * Stores an admin with id 7, token t7 and the given admin_type. The id and token appear as the
     * first two arguments of _appIrisInitWeb in the assertions below.
     */
    private MainActivity launchMain(int adminType) {
        settings().edit().putInt("admin_id", 7).putString("admin_token", "t7")
                .putInt("admin_type", adminType).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private WebView webView(MainActivity main, Class<? extends Fragment> tab) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // The first fragment of the given class is used, so one instance per tab is assumed.
            if (tab.isInstance(fragment)) {
                return fragment.getView().findViewById(R.id.wv_content);
            }
        }
        throw new AssertionError(tab.getSimpleName() + " is not shown");
    }

    private static List<String> loaded(WebView webView) {
        // The shadow's list is returned itself, not a copy, so a caller holding it sees calls that
        // are added later.
        return ((ConsoleWebView) Shadow.extract(webView)).loaded;
    }

    /** waits for the tab's page to load and returns the javascript calls made on it */
    private String pageCalls(MainActivity main, Class<? extends Fragment> tab) throws InterruptedException {
        List<String> urls = loaded(webView(main, tab));
        // The result of runUntil is ignored; the assertions that follow fail instead if the init
        // call never came.
        host.runUntil(() -> urls.stream().anyMatch(url -> url.contains("_appIrisInitWeb")), 10000);
        // Calls are joined with newlines so a test can check that one call directly follows
        // another, as with the emitter page's two calls.
        return String.join("\n", urls);
    }

    @Test
    public void threeTabsAndTheTitleFollowsTheTab() throws Exception {
        MainActivity main = signInToMain();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Dashboard", tabs.getTabAt(0).getText().toString());
        assertEquals("Collector", tabs.getTabAt(1).getText().toString());
        assertEquals("Emitter", tabs.getTabAt(2).getText().toString());
        TextView title = main.findViewById(R.id.tv_title);
        assertEquals("Dashboard", title.getText().toString());

        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2);
        assertEquals("Emitter", title.getText().toString());
        tabs.getTabAt(1).select();
        assertEquals("Collector", title.getText().toString());
    }

    @Test
    public void titleIconOpensInfo() throws Exception {
        MainActivity main = launchMain(1);
        main.findViewById(R.id.iv_title).performClick();
        assertEquals(InfoActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serviceStartsWithStoragePermissionsOrWhenTheyAreGranted() {
        grantStorage();
        MainActivity granted = launchMain(1);
        assertEquals(IrisService.class.getName(),
                shadowOf(granted).getNextStartedService().getComponent().getClassName());

        // With the permissions denied, the activity must ask for both of them instead of starting
        // the service.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity asking = launchMain(1);
        assertNull(shadowOf(asking).getNextStartedService());
        String[] asked = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, asked.length);
        // A result with either permission denied starts nothing; IrisService starts only once both
        // are granted.
        asking.onRequestPermissionsResult(shadowOf(asking).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertNull("started without storage", shadowOf(asking).getNextStartedService());
        asking.onRequestPermissionsResult(shadowOf(asking).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(asking).getNextStartedService();
        assertEquals(IrisService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void pagesLoadFromTheConsoleAndGetTheAdmin() throws Exception {
        MainActivity main = launchMain(1);
        String console = "http://127.0.0.1:" + server.getHttpPort();
        String dashboard = pageCalls(main, DashBoardFragment.class);
        assertTrue(dashboard, dashboard.startsWith(console + "/apps/dashboard.html\n"));
        // With admin type 1 and no connection, init gets '0' as its third argument. On the emitter
        // page a connected call with status '0' and '--' must directly follow init.
        assertTrue(dashboard, dashboard.contains("javascript:_appIrisInitWeb('7', 't7', '0')"));
        assertTrue(pageCalls(main, CollectorFragment.class).startsWith(console + "/apps/collected.html\n"));
        String emitter = pageCalls(main, EmitterFragment.class);
        assertTrue(emitter, emitter.startsWith(console + "/apps/emitter.html\n"));
        assertTrue(emitter, emitter.contains("javascript:_appIrisInitWeb('7', 't7', '0')\n"
                + "javascript:_appIrisSetConnected('0', '--')"));

        WebView other = webView(main, DashBoardFragment.class);
        int calls = loaded(other).size();
        // A finished page whose URL is not under the console address must produce no javascript
        // calls.
        shadowOf(other).getWebViewClient().onPageFinished(other, "http://elsewhere.example/apps/dashboard.html");
        assertEquals(calls, loaded(other).size());

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) other.getParent();
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called directly, as a pull-to-refresh would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        View panel = ((View) swipe.getParent()).findViewById(R.id.ll_loading_panel);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The baseline count of init calls is taken after 1.1 s of looper time, so that work due
        // within that time is not counted as coming from the refresh.
        long inits = loaded(other).stream().filter(url -> url.contains("_appIrisInitWeb")).count();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refresh must reload the WebView exactly once; ConsoleWebView reports that reload to
        // the client as a page load.
        assertEquals(1, shadowOf(other).getReloadInvocations());
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The loading panel shows right after the refresh and must hide again, with the WebView
        // visible, within 5 s. Exactly one more init call then follows the reload.
        assertTrue("the panel stays up", host.runUntil(() -> panel.getVisibility() == View.GONE
                && other.getVisibility() == View.VISIBLE, 5000));
        assertEquals(inits + 1, loaded(other).stream().filter(url -> url.contains("_appIrisInitWeb")).count());
    }

    @Test
    public void featureFlagsOfTheCollectorAndEmitterPages() throws Exception {
        MainActivity viewer = launchMain(2);
        // admin_type 2 gives '1' as the third init argument on both pages.
        assertTrue(pageCalls(viewer, CollectorFragment.class).contains("_appIrisInitWeb('7', 't7', '1')"));
        assertTrue(pageCalls(viewer, EmitterFragment.class).contains("_appIrisInitWeb('7', 't7', '1')"));

        // With both feature flags off and admin type 1, the collector page gets '2' and the
        // emitter page gets '3'.
        settings().edit().putBoolean("feature_collector", false).putBoolean("feature_emitter", false).commit();
        MainActivity off = launchMain(1);
        assertTrue(pageCalls(off, CollectorFragment.class).contains("_appIrisInitWeb('7', 't7', '2')"));
        assertTrue(pageCalls(off, EmitterFragment.class).contains("_appIrisInitWeb('7', 't7', '3')"));
    }
}
