package com.tallabex.arcangel;

import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start (README): the host's part and no more. It puts the Google account and token given on the command line
 * on the device, points the app's server setting at the API server on this machine (launch.host, launch.port),
 * starts the activity the manifest names as MAIN/LAUNCHER, runs the main looper while requests complete, hands the
 * device a GPS fix if launch.fix gives one (lat,lng), taps the texts given in launch.clicks (comma-separated) one
 * after another (an icon by its description, the toolbar's navigation button by "navigation"), and then prints
 * the texts of the screen it reaches and writes a screenshot (launch.screenshot; drawn in Robolectric's native
 * graphics mode, which start.sh asks for where Robolectric has it: on x86-64). Not run by the plain test command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Launch {

    @Rule
    public TestHost host = new TestHost();

    @Test
    public void start() throws Exception {
        host.app.mState.setServerUrl(System.getProperty("launch.host", "localhost") + ":"
                + System.getProperty("launch.port", "8443"));
        host.addGoogleAccount(System.getProperty("launch.account", "tom.becker@example.invalid"),
                System.getProperty("launch.token", "google-token-tom"));
        host.launch();
        host.runFor(3000);
        String fix = System.getProperty("launch.fix", "");
        if (!fix.isEmpty()) {
            System.out.println("fix " + fix + ": " + (host.fixAndDownload(Double.parseDouble(fix.split(",")[0]),
                    Double.parseDouble(fix.split(",")[1])) ? "entities downloaded" : "no download"));
        }
        String clicks = System.getProperty("launch.clicks", "");
        for (String text : clicks.isEmpty() ? new String[0] : clicks.split(",")) {
            System.out.println((text.equals("navigation") ? tapNavigation() : host.click(text)) ? "tapped: " + text : "not shown: " + text);
            long end = System.currentTimeMillis() + 2000;
            IncidentsTest.frames(host, () -> System.currentTimeMillis() > end); // the screen draws, animations run
        }
        System.out.println("screen: " + host.current().getClass().getSimpleName());
        for (String text : host.texts()) {
            System.out.println("  " + text);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        File png = new File(System.getProperty("launch.screenshot", "target/screen.png"));
        host.screenshot(png);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** Taps the toolbar's navigation button (the menu icon, or the back arrow), which has no text. */
    private boolean tapNavigation() {
        Toolbar bar = (Toolbar) host.current().findViewById(R.id.toolbar_actionbar);
        for (int i = 0; bar != null && i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton && ((ImageButton) bar.getChildAt(i)).getDrawable() == bar.getNavigationIcon()) {
                bar.getChildAt(i).performClick();
                return true;
            }
        }
        return false;
    }
}
