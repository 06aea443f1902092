/*
 * Tests SplashActivity's sign-in and InfoActivity's logout. A correct sign-in stores the admin and
 * starts MainActivity; an empty or wrong password keeps the login panel and stores nothing. A
 * stored sign-in is checked at start, and a refused stored token brings back the panel with the
 * stored name. Logout is tested by installing a security manager that makes System.exit throw
 * instead of ending the JVM, then checking that the stored admin is gone and SplashActivity is
 * started in a cleared task.
 */
package net.dalbero.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.dalbero.iris.ui.activity.InfoActivity;
import net.dalbero.iris.ui.activity.MainActivity;
import net.dalbero.iris.ui.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

public class SignInTest extends AppTestBase {

    @Test
    public void signInStoresTheAdminAndOpensMain() throws Exception {
        SplashActivity splash = launchToLoginPanel();
        typeAndSignIn(splash, "admin", "iris-admin");

        Intent main = nextStartedActivity(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(1, settings().getInt("admin_id", -1));
        assertEquals("admin", app.getAdmin().getUserName());
        // The server address stored by the base class's setup is kept after sign-in.
        assertEquals("127.0.0.1:" + server.getHttpPort(), settings().getString("server_address", null));
    }

    @Test
    public void wrongPasswordAndEmptyFieldAreRefused() throws Exception {
        SplashActivity splash = launchToLoginPanel();
        typeAndSignIn(splash, "admin", "");
        // The toast is checked without any wait, so an empty field must be refused synchronously,
        // without a server round trip.
        assertEquals(app.getString(R.string.signin_hint), ShadowToast.getTextOfLatestToast());

        typeAndSignIn(splash, "admin", "wrong");
        assertTrue(host.runUntil(() -> app.getString(R.string.signin_failed)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.panel_login).getVisibility());
        // admin_id is read with -1 as the default, so -1 means nothing was stored.
        assertEquals(-1, settings().getInt("admin_id", -1));
    }

    @Test
    public void storedSignInIsValidatedAtStart() throws Exception {
        SplashActivity first = launchToLoginPanel();
        typeAndSignIn(first, "admin", "iris-admin");
        nextStartedActivity(first);

        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        // A splash destroyed right after setup must start nothing, even after 3.5 s in which the
        // stored sign-in could be validated.
        left.pause().stop().destroy();
        host.run(3500);
        assertNull("the left splash opens main", shadowOf(left.get()).getNextStartedActivity());

        // A live splash with the stored sign-in must open MainActivity.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent main = nextStartedActivity(again);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void refusedTokenShowsTheLoginPanelWithTheStoredName() throws Exception {
        // A stored token that the server refuses gives the signin_failed toast and shows the login
        // panel.
        settings().edit().putInt("admin_id", 1).putString("admin_token", "stale")
                .putString("admin_name", "admin").commit();
        launchToLoginPanel();
        assertEquals(app.getString(R.string.signin_failed), ShadowToast.getTextOfLatestToast());

        // Without an id and token, the panel is filled from the remaining admin_name, and no admin
        // is held in memory.
        settings().edit().remove("admin_id").remove("admin_token").commit();
        SplashActivity fresh = launchToLoginPanel();
        assertEquals("admin", ((EditText) fresh.findViewById(R.id.et_user)).getText().toString());
        assertNull(app.getAdmin());
    }

    @Test
    public void infoShowsVersionAndAdminAndLogoutRestartsTheApp() throws Exception {
        MainActivity main = signInToMain();
        main.findViewById(R.id.iv_title).performClick();
        Intent info = nextStartedActivity(main);
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.tv_info_version)).getText().toString());
        assertEquals("admin", ((TextView) activity.findViewById(R.id.tv_info_admin)).getText().toString());

        // The previous manager is restored in finally so that later tests run with it.
        // checkPermission is overridden with an empty body so that only exit is blocked.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.findViewById(R.id.btn_logout).performClick();
            // Reaching fail means logout returned without calling System.exit.
            fail("the process goes on after logout");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(-1, settings().getInt("admin_id", -1));
        assertNull(app.getAdmin());
        // The restart intent is recorded on the application, not on the activity, and it must
        // carry FLAG_ACTIVITY_CLEAR_TASK.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
