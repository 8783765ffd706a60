/*
 * Tests sign-in and start-up under Robolectric through TestHost: each test adds a Google account
 * or signs in, launches the app, and then follows the activities it opens. The checks cover where
 * the app lands: the walkthrough, the map, the loading screen after a refused token, the lockout
 * screen, and loading again after logout. The state left in app.mState and app.mAccount is checked
 * along the way. The drawer tests show that management rows and counts depend on entities that
 * arrive only after a location reading, so drawerRows is read both before and after that download.
 */
package com.tallabex.arcangel;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tallabex.arcangel.apputil.ArcAngelAccount;
import com.tallabex.arcangel.arcangelapi.Client;
import com.tallabex.arcangel.nav.NavigationDrawerFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Robolectric runner lets these tests use Android classes on the JVM; each test gets its own
 * TestHost from the rule below.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public TestHost host = new TestHost();

    @Test
    public void newUserSignsInWithGoogleAndSeesTheWalkthrough() {
        host.addGoogleAccount("tom.becker@example.invalid", "google-token-tom");
        host.launch();
        // host.run keeps starting whatever activities the app launches, so the wait ends once the
        // walkthrough is on top.
        assertTrue(host.run(() -> host.current() instanceof ActivityWalkthrough));
        assertEquals("Tom Becker", host.app.mState.getProfile().attributes.name);
    }

    @Test
    public void finishingTheWalkthroughOpensTheMapAndMarksItDone() {
        host.addGoogleAccount("tom.becker@example.invalid", "google-token-tom");
        host.launch();
        assertTrue(host.run(() -> host.current() instanceof ActivityWalkthrough));
        // Presses Next until Done shows, for at most 10 pages; a longer walkthrough would make the
        // Done click below return false.
        for (int page = 0; page < 10 && !host.texts().contains("Done"); page++) {
            assertTrue(host.click("Next"));
        }
        assertTrue(host.click("Done"));
        assertTrue(host.run(() -> host.current() instanceof ActivityMain));
        // Finishing the walkthrough must also store its completion, which openMap below sets by
        // hand.
        assertTrue(host.app.mState.getWalkthroughCompletedStatus());
    }

    @Test
    public void refusedGoogleTokenStaysOnLoadingWithTheFailureShown() {
        host.addGoogleAccount("tom.becker@example.invalid", "google-token-revoked");
        host.launch();
        // The failure is visible once the retry text appears; the app must stay on the loading
        // screen with no token and be logged out.
        assertTrue(host.run(() -> host.texts().contains("Try again")));
        assertTrue(host.current() instanceof ActivityLoading);
        assertEquals("Sign-in failed. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("", host.app.mState.getAuthenticationToken());
        assertEquals(ArcAngelAccount.STATE_ACCOUNT_LOGGED_OUT, host.app.mAccount.getState());
    }

    @Test
    public void passwordLoginAndWebLoginSignIn() {
        AtomicReference<JsonObject> refused = new AtomicReference<>(), answer = new AtomicReference<>();
        // Both logins run at once; each callback stores only its response, and the wait below
        // needs both to have answered.
        Client.loginUser(host.app, host.server.getHost(), "maria.alvarez@example.invalid", "wrong", (e, r) -> refused.set(r));
        Client.loginUser(host.app, host.server.getHost(), "maria.alvarez@example.invalid", "maria-pass", (e, r) -> answer.set(r));
        assertTrue(host.run(() -> refused.get() != null && answer.get() != null));
        // A refused password still gets a response, but one without a token field.
        assertFalse(refused.get().has("token"));
        String token = answer.get().get("token").getAsString();

        // The token from the password login then signs in through the web path, and the profile it
        // loads proves the sign-in worked.
        host.app.mAccount.webLogin(token);
        assertTrue(host.run(() -> "Maria Alvarez".equals(host.app.mState.getProfile().attributes.name)));
        assertEquals(token, host.app.mState.getAuthenticationToken());
        assertEquals(ArcAngelAccount.STATE_ACCOUNT_LOGGED_IN, host.app.mAccount.getState());
    }

    @Test
    public void logoutFromTheDrawerReturnsToLoading() {
        ActivityMain main = openMap("tom.becker@example.invalid", "google-token-tom");
        assertTrue(drawerRows(main).contains("Log out"));
        // Loading signs the device's one Google account in again at once, so its start is recorded as it happens
        List<String> resumed = new ArrayList<>();
        // A dynamic proxy implements the callback interface, and only onActivityResumed records
        // anything; the other methods return null, which suits their void results.
        host.app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                Application.class.getClassLoader(), new Class<?>[]{Application.ActivityLifecycleCallbacks.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onActivityResumed")) {
                        resumed.add(args[0].getClass().getSimpleName() + " token=" + host.app.mState.getAuthenticationToken());
                    }
                    return null;
                }));
        host.click(main.findViewById(R.id.drawerList), "Log out");
        // The entry expected is the loading screen resumed with an empty token, before the
        // automatic sign-in sets a new one.
        assertTrue(host.run(() -> resumed.contains("ActivityLoading token=")));
    }

    @Test
    public void lockedOutUserEndsOnLockoutAndCanEmailSupport() {
        host.addGoogleAccount("lena.novak@example.invalid", "google-token-lena");
        host.launch();
        assertTrue(host.run(() -> host.current() instanceof ActivityLockout));
        assertTrue(host.click("Email support"));
        // The last intent that left the app wraps the mail in EXTRA_INTENT, as a chooser does; its
        // action and first recipient are checked.
        Intent mail = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void managersDrawerShowsManagementAndCountsOnceEntitiesArrive() {
        ActivityMain main = openMap("maria.alvarez@example.invalid", "google-token-maria");
        List<String> before = drawerRows(main);
        assertTrue(before.contains("Calendar"));
        // Before entities arrive, a manager's drawer shows Calendar but no Management section.
        assertFalse(before.contains("Management"));

        // The location lands inside the manager's area, and the wait below ends once three
        // perimeters can be managed.
        host.fix(39.7392, -104.9903);
        assertTrue(host.run(() -> host.app.mIncidentManager.getManageablePerimeterCount() == 3));
        List<String> rows = drawerRows(main);
        assertEquals("Management", rows.get(0));
        // The perimeter count is the row right after the Perimeters label.
        assertEquals("3", rows.get(rows.indexOf("Perimeters") + 1));
    }

    @Test
    public void plainUsersDrawerHasNoManagementAndOpensTheWalkthrough() {
        ActivityMain main = openMap("tom.becker@example.invalid", "google-token-tom");
        // inside Main Building: the entities that come bring no perimeter or safezone to manage
        assertTrue(host.fixAndDownload(39.7392, -104.9903));
        assertEquals(0, host.app.mIncidentManager.getManageablePerimeterCount());
        List<String> rows = drawerRows(main);
        assertEquals("Information", rows.get(0));
        assertFalse(rows.contains("Calendar"));
        host.click(main.findViewById(R.id.drawerList), "Walkthrough");
        assertTrue(host.run(() -> host.current() instanceof ActivityWalkthrough));
    }

    /** Signs in with a finished walkthrough and starts the app, which opens the map. */
    private ActivityMain openMap(String name, String token) {
        host.signIn(name, token);
        // Marking the walkthrough done makes launch go to the map instead of the walkthrough, as
        // the second test shows.
        host.app.mState.setWalkthroughCompletedStatus(true);
        host.launch();
        assertTrue(host.run(() -> host.current() instanceof ActivityMain));
        return (ActivityMain) host.current();
    }

    /** Opens the drawer as the home button does and reads its rows' texts in order. */
    private List<String> drawerRows(ActivityMain main) {
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) main.getFragmentManager().findFragmentById(R.id.fragment_drawer);
        drawer.openDrawer();
        // Runs the looper for 300 ms so that the opening drawer settles before its rows are read.
        host.runFor(300);
        return TestHost.texts(main.findViewById(R.id.drawerList));
    }
}
