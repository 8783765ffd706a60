/*
 * Robolectric tests of the About screen against the stub server, all set up by the shared TestHost
 * rule. Each menu item must show the page URL that the server's about data gives, and installation
 * details must list the server host and the signed-in account. Help's email-support button must
 * hand off a send intent, and the shown page must survive a rotation. A server minimum version
 * above the installed one must lead to a market link for the app.
 */
package com.tallabex.arcangel;

import android.app.Fragment;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Rule
    public TestHost host = new TestHost();

    @Test
    public void aboutPagesFollowTheServersAboutAndHelpEmailsSupport() {
        host.signIn("tom.becker@example.invalid", "google-token-tom");
        host.app.mAboutManager.update();
        // host.run keeps the loop going until the condition holds and is asserted true, so the
        // menu clicks below only happen once the fetched EULA URL is in place.
        assertTrue(host.run(() -> host.app.mAboutManager.getEulaUrl().equals("https://arcangel.example.invalid/eula")));

        ActivityAbout about = host.start(ActivityAbout.class);
        assertEquals("https://arcangel.example.invalid/about", shownUrl(about));
        // Ids are kept as strings so each row pairs a menu item with its expected URL in one
        // String array; the id is parsed back before each click.
        String[][] pages = {{"" + R.id.action_license_agreement, "https://arcangel.example.invalid/eula"},
                {"" + R.id.action_privacy_policy, "https://arcangel.example.invalid/privacy"},
                {"" + R.id.action_installation_oss, "https://arcangel.example.invalid/oss/android"},
                {"" + R.id.action_about, "https://arcangel.example.invalid/about"}};
        for (String[] page : pages) {
            shadowOf(about).clickMenuItem(Integer.parseInt(page[0]));
            // runFor(50) lets the fragment switch and the WebView load happen before the loaded
            // URL is read.
            host.runFor(50);
            assertEquals(page[1], shownUrl(about));
        }

        shadowOf(about).clickMenuItem(R.id.action_installation_details);
        host.runFor(50);
        assertTrue(host.texts().contains(host.server.getHost()));
        assertTrue(host.texts().contains("tom.becker@example.invalid"));

        shadowOf(about).clickMenuItem(R.id.action_help);
        host.runFor(50);
        assertTrue(host.click("Email support"));
        // The last outside intent wraps the send intent in EXTRA_INTENT, so the mail action and
        // address are read from that inner intent.
        Intent mail = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void theShownPageStaysAloneWhenTheDeviceTurns() {
        host.signIn("tom.becker@example.invalid", "google-token-tom");
        ActivityAbout about = host.start(ActivityAbout.class);
        shadowOf(about).clickMenuItem(R.id.action_license_agreement);
        host.runFor(50);

        about = (ActivityAbout) host.rotate();
        // After recreation the container must still hold six children, so pages are not added a
        // second time when the activity comes back.
        assertEquals(6, ((ViewGroup) about.findViewById(R.id.container)).getChildCount());
        assertEquals(host.app.mAboutManager.getEulaUrl(), shownUrl(about));
        shadowOf(about).clickMenuItem(R.id.action_privacy_policy);
        host.runFor(50);
        assertEquals(host.app.mAboutManager.getPrivacyUrl(), shownUrl(about));
    }

    @Test
    public void serverMinimumVersionAboveTheInstalledOneSendsTheUserToTheStore() {
        // The stub server's about JSON is edited directly before sign-in, so the app's first about
        // fetch already sees a minimum Android version of 30.
        JsonObject about = ReflectionHelpers.getField(host.server, "about");
        about.getAsJsonObject("minimumVersion").addProperty("Android", 30);
        host.signIn("tom.becker@example.invalid", "google-token-tom");
        host.app.mState.setWalkthroughCompletedStatus(true);
        host.launch();
        assertTrue(host.run(() -> host.current() instanceof ActivityMain && host.service != null));

        // The test waits for the fetched minimum version after one fix, then sends a second fix,
        // after which it expects a VIEW intent for the app's market details page.
        host.fix(39.7392, -104.9903);
        assertTrue(host.run(() -> host.app.mAboutManager.getMinVersion() == 30));
        host.fix(39.7392, -104.9903);
        assertTrue(host.run(() -> host.outside.stream().anyMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())
                && "market://details?id=com.tallabex.arcangel".equals(i.getDataString()))));
    }

    /** The URL that the shown page's WebView loaded. */
    private static String shownUrl(ActivityAbout about) {
        // Returns the URL of the first visible page among the four tags; findFragmentByTag must
        // find every tag it checks before a visible one, or isVisible is called on null.
        for (String tag : new String[]{"About", "EULA", "Privacy", "OSS"}) {
            Fragment page = about.getFragmentManager().findFragmentByTag(tag);
            if (page.isVisible()) {
                return shadowOf((WebView) page.getView()).getLastLoadedUrl();
            }
        }
        return null;
    }
}
