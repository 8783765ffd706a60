/*
 * Drives the incident screens end to end in Robolectric. The tests edit an incident from its list,
 * approve a pending report, show an update's photo, play its video, hide and show updates as an
 * incident closes and reopens, send reports with a photo or after a cancelled video, and check the
 * profile toolbar. The static helpers, also used by the other test classes, fall into three
 * groups. openMap signs a seeded user in and waits for the map, and nav, fragment, frames and
 * select move through screens and spinners. api, upload, report and raise act as a second client
 * over HTTP, while incidents, incident and update read the fake server's state back by reflection.
 * Server data is always posted before openMap, so the first download brings it.
 */
package com.tallabex.arcangel;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tallabex.arcangel.apputil.ToolbarManager;

import de.greenrobot.event.EventBus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static com.tallabex.arcangel.MapTest.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Incidents list and edit, updates and pending reports, creating a report. */
@RunWith(RobolectricTestRunner.class)
public class IncidentsTest {

    /**
     * The seeded user's email; openMap builds the Google token from the part before its first dot.
     */
    static final String MARIA = "maria.alvarez@example.invalid";
    /** Inside per-main, where maria's device is. */
    static final double LAT = 39.7392, LNG = -104.9903;

    @Rule
    public TestHost host = new TestHost();

    @Test
    public void managerEditsAnIncidentFromTheListAndReturnsToTheMap() throws Exception {
        String id = raise(host);
        ActivityMain main = openMap(host, MARIA);
        assertTrue(host.run(() -> host.app.mIncidentManager.getIncidentCount() == 1));

        nav(host, "Incidents");
        View list = fragment(main, "incidents").getView();
        assertEquals("Gas leak", ((TextView) list.findViewById(R.id.incident_row_text_title)).getText().toString());
        list.findViewById(R.id.incident_row_edit_incident).performClick();
        Activity dialog = open(host, DialogActivityIncident.class);
        ((EditText) dialog.findViewById(R.id.incident_dialog_title)).setText("Gas leak contained");
        // Position 2 of the status spinner is the one the server records as inactive, which the
        // check below waits for.
        select(host, dialog.findViewById(R.id.incident_dialog_status_spinner), 2);
        dialog.findViewById(R.id.incident_dialog_submit).performClick();

        assertTrue(host.run(() -> "inactive".equals(str(incident(host, id), "status"))));
        assertEquals("Gas leak contained", str(incident(host, id), "label"));
        // A successful edit leaves the list for the map fragment, with the incidents fragment
        // hidden.
        assertTrue(host.run(() -> host.current() == main && fragment(main, "map").isVisible()));
        assertFalse(fragment(main, "incidents").isVisible());
        // No navigation request may be left sticky on the EventBus, where a later subscriber would
        // receive it again.
        assertNull(EventBus.getDefault().getStickyEvent(ActivityMain.MessageNavigateToFragment.class));
    }

    @Test
    public void managerApprovesAPendingReport() throws Exception {
        String id = raise(host);
        String update = report(host, id, "Smoke in stairwell B", null);
        ActivityMain main = openMap(host, MARIA);
        assertTrue(host.run(() -> host.app.mIncidentManager.updatesAwaitingApprovalCount() == 1));

        nav(host, "Reports");
        View pending = fragment(main, "incident_update_pending").getView();
        // texts ends every text with '|', so the match must stop exactly where the description
        // ends.
        assertTrue(texts(pending).contains("Smoke in stairwell B|"));
        pending.findViewById(R.id.update_drawer_edit).performClick();
        Activity dialog = open(host, DialogActivityIncidentUpdate.class);
        select(host, dialog.findViewById(R.id.incident_update_dialog_status_spinner), 1);
        dialog.findViewById(R.id.incident_update_dialog_submit).performClick();

        // Approval shows up as the approving user's id in approvedBy, while rejectedBy stays
        // unset.
        assertTrue(host.run(() -> "u-maria".equals(str(update(host, id, update), "approvedBy"))));
        assertNull(str(update(host, id, update), "rejectedBy"));
    }

    @Test
    public void updatesListShowsThePhotoAndPlaysTheVideo() throws Exception {
        String id = raise(host);
        // A 40 x 30 PNG and a few bytes sent as video/mp4; the video's bytes are only compared
        // after download, so their content does not matter.
        byte[] png = image("png", 40, 30), video = "not really a film".getBytes(StandardCharsets.UTF_8);
        report(host, id, "Photo of the lobby", upload(host, "png", "image/png", png));
        report(host, id, "Video of the exit", upload(host, "mp4", "video/mp4", video));
        ActivityMain main = openMap(host, MARIA);
        // Both reports are still awaiting approval, hence 2.
        assertTrue(host.run(() -> host.app.mIncidentManager.updatesAwaitingApprovalCount() == 2));

        nav(host, "Incidents");
        fragment(main, "incidents").getView().findViewById(R.id.incident_row_detail).performClick();
        assertTrue(host.run(() -> fragment(main, "incident_update").isVisible()));
        ViewGroup list = (ViewGroup) fragment(main, "incident_update").getView().findViewById(R.id.incident_list);
        assertEquals(2, list.getChildCount());
        View photo = row(list, "Photo of the lobby").findViewById(R.id.update_drawer_image);
        View film = row(list, "Video of the exit").findViewById(R.id.update_drawer_image);

        // Waits, drawing frames, until the photo's thumbnail takes clicks.
        assertTrue(frames(host, photo::hasOnClickListeners));
        photo.performClick();
        assertTrue(host.run(() -> fragment(main, "image") != null && fragment(main, "image").isVisible()));
        ImageView viewer = fragment(main, "image").getView().findViewById(R.id.fragment_image_view);
        assertTrue(frames(host, () -> viewer.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) viewer.getDrawable()).getBitmap() != null));
        Bitmap shown = ((BitmapDrawable) viewer.getDrawable()).getBitmap(); // the 40 x 30 photo, fit in 2048 x 2048
        // Robolectric's shadow bitmap describes its size in text; 40 x 30 means the small photo
        // kept its size and was not scaled.
        assertTrue(shadowOf(shown).getDescription().contains("height=30.0 and width=40.0"));

        // Back leaves the image viewer, returning to the updates list with the film row.
        main.onBackPressed();
        assertTrue(frames(host, film::hasOnClickListeners));
        film.performClick();
        assertTrue(host.run(() -> !host.outside.isEmpty()));
        Intent play = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals("file", play.getData().getScheme());
        assertArrayEquals(video, Files.readAllBytes(new File(play.getData().getPath()).toPath()));
    }

    @Test
    public void aStoredVideoPlaysFromItsFileInTheUpdatesThePendingReportsAndTheEditDialog() throws Exception {
        byte[] video = "not really a film".getBytes(StandardCharsets.UTF_8);
        String url = upload(host, "mp4", "video/mp4", video);
        // The file name is the URL's last path segment, appended directly to mVideoStorageDirName;
        // .../s3/VID_x.mp4 gives VID_x.mp4. Writing it first means the file is already found.
        File stored = new File(host.app.mVideoStorageDirName + url.substring(url.lastIndexOf('/') + 1));
        Files.write(stored.toPath(), video);
        List<Intent> played = tapReportedVideo(url);
        // One play per tap: from the updates list, the pending reports and the edit dialog, all
        // from the same stored file.
        assertEquals(3, played.size());
        for (Intent play : played) {
            assertEquals(Uri.fromFile(stored), play.getData());
        }
    }

    @Test
    public void aVideoThatFailsToDownloadIsNeitherPlayedNorKept() throws Exception {
        // nothing listens on port 1 of this machine: the download fails
        List<Intent> played = tapReportedVideo("https://localhost:1/s3/VID_gone.mp4");
        // No player is started, and no file is left under the name the URL would give.
        assertTrue(played.isEmpty());
        assertFalse(new File(host.app.mVideoStorageDirName + "VID_gone.mp4").exists());
    }

    /** Maria taps the video of a report in the incident's updates, in the pending reports and in its edit dialog. */
    private List<Intent> tapReportedVideo(String attachment) throws IOException {
        report(host, raise(host), "Video of the exit", attachment);
        ActivityMain main = openMap(host, MARIA);
        assertTrue(host.run(() -> host.app.mIncidentManager.updatesAwaitingApprovalCount() == 1));
        nav(host, "Incidents");
        fragment(main, "incidents").getView().findViewById(R.id.incident_row_detail).performClick();
        assertTrue(host.run(() -> fragment(main, "incident_update").isVisible()));
        tapVideo(fragment(main, "incident_update").getView(), R.id.update_drawer_image, R.id.update_drawer_progress);
        nav(host, "Reports");
        View pending = fragment(main, "incident_update_pending").getView();
        tapVideo(pending, R.id.update_drawer_image, R.id.update_drawer_progress);
        pending.findViewById(R.id.update_drawer_edit).performClick();
        View dialog = open(host, DialogActivityIncidentUpdate.class).getWindow().getDecorView();
        tapVideo(dialog, R.id.incident_update_dialog_image, R.id.incident_update_dialog_progress);
        // Returns host.outside itself, so the caller sees every play the three taps started.
        return host.outside;
    }

    /** Once the video's file is found or its download has ended, taps its thumbnail. */
    private void tapVideo(View root, int image, int progress) {
        // The wait needs INVISIBLE exactly; a progress view that became GONE would not end it.
        assertTrue(frames(host, () -> root.findViewById(progress).getVisibility() == View.INVISIBLE));
        root.findViewById(image).performClick();
        // Lets the work of the tap run before the next screen is used.
        host.run(() -> true);
    }

    @Test
    public void updatesShowAgainWhenTheirIncidentIsReopened() throws Exception {
        String id = raise(host);
        report(host, id, "Smoke in stairwell B", null);
        ActivityMain main = openMap(host, MARIA);
        nav(host, "Incidents");
        fragment(main, "incidents").getView().findViewById(R.id.incident_row_detail).performClick();
        assertTrue(host.run(() -> fragment(main, "incident_update").isVisible()));
        ViewGroup list = (ViewGroup) fragment(main, "incident_update").getView().findViewById(R.id.incident_list);
        assertTrue(host.run(() -> list.getChildCount() == 1));

        // maria's other device closes the incident, then opens it again
        api(host, "PUT", "/event/" + id, "{\"status\":\"inactive\"}");
        assertTrue(host.fixAndDownload(LAT, LNG));
        assertTrue(host.run(() -> list.getChildCount() == 0));
        api(host, "PUT", "/event/" + id, "{\"status\":\"active\"}");
        assertTrue(host.fixAndDownload(LAT, LNG));
        assertTrue(host.run(() -> list.getChildCount() == 1));
    }

    @Test
    public void reportWithAPhotoReachesTheIncident() throws Exception {
        String id = raise(host);
        ActivityMain main = openMap(host, MARIA);
        assertTrue(host.run(() -> host.app.mIncidentManager.getPrimaryIncidentId() != null));
        // A camera app for image capture is registered before the form opens, so the photo button
        // has somewhere to go.
        View form = reportForm(main, MediaStore.ACTION_IMAGE_CAPTURE, "com.example.camera.Capture");
        form.findViewById(R.id.report_button_photo).performClick();
        assertTrue(host.run(() -> !host.outside.isEmpty()));
        Intent capture = host.outside.get(host.outside.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture intent carries the file URI the photo should be written to. The test writes
        // a 64 x 48 JPEG there itself, creating the folder first, before reporting success.
        File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        byte[] jpeg = image("jpg", 64, 48);
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), jpeg);
        // RESULT_OK comes with an empty data intent, so the photo can only come from the
        // EXTRA_OUTPUT file.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent());
        JsonObject update = sendReport(main, form, id, "Water on the floor by lift 3");
        assertEquals("Water on the floor by lift 3", str(update, "description"));
        // Fetching the attachment URL must give back the exact JPEG bytes written above.
        assertArrayEquals(jpeg, http(str(update, "attachment"), "GET", null, null, (byte[]) null));
    }

    @Test
    public void reportAfterACancelledVideoReachesTheIncidentWithoutAttachment() throws Exception {
        String id = raise(host);
        ActivityMain main = openMap(host, MARIA);
        assertTrue(host.run(() -> host.app.mIncidentManager.getPrimaryIncidentId() != null));
        View form = reportForm(main, MediaStore.ACTION_VIDEO_CAPTURE, "com.example.camera.Record");
        form.findViewById(R.id.report_button_video).performClick();
        assertTrue(host.run(() -> !host.outside.isEmpty()));
        // A cancelled capture comes back with no data; the report must still be sent, with its
        // attachment left null.
        shadowOf(main).receiveResult(host.outside.get(host.outside.size() - 1), Activity.RESULT_CANCELED, null);
        JsonObject update = sendReport(main, form, id, "Exit 2 is blocked");
        assertEquals("Exit 2 is blocked", str(update, "description"));
        assertNull(str(update, "attachment"));
    }

    /** With a capture app for the action on the device, the user opens the report form from the toolbar; the form. */
    private View reportForm(ActivityMain main, String captureAction, String captureActivity) {
        // Registers a fake capture activity for the action with Robolectric's package manager, so
        // the app's lookup for that intent finds it.
        ResolveInfo capture = new ResolveInfo();
        capture.activityInfo = new ActivityInfo();
        capture.activityInfo.packageName = "com.example.camera";
        capture.activityInfo.name = captureActivity;
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(captureAction), capture);

        Menu actions = ((Toolbar) main.findViewById(R.id.toolbar_actionbar)).getMenu();
        // The create action appears on the toolbar only after some frames, so frames waits for it
        // before pressing.
        assertTrue(frames(host, () -> actions.findItem(ToolbarManager.ACTION_CREATE_INCIDENT_UPDATE) != null));
        actions.performIdentifierAction(ToolbarManager.ACTION_CREATE_INCIDENT_UPDATE, 0);
        assertTrue(host.run(() -> fragment(main, "create_incident_report") != null));
        return fragment(main, "create_incident_report").getView();
    }

    /** The user writes the report and saves it from the toolbar; the update that reaches the incident on the server. */
    private JsonObject sendReport(ActivityMain main, View form, String id, String text) throws Exception {
        ((EditText) form.findViewById(R.id.incident_report_body)).setText(text);
        Menu actions = ((Toolbar) main.findViewById(R.id.toolbar_actionbar)).getMenu();
        assertTrue(frames(host, () -> actions.findItem(ToolbarManager.ACTION_SAVE_INCIDENT_UPDATE) != null));
        actions.performIdentifierAction(ToolbarManager.ACTION_SAVE_INCIDENT_UPDATE, 0);
        // Waits until the incident on the server has exactly one update, then returns that first
        // update.
        assertTrue(host.run(() -> incident(host, id).getAsJsonArray("updates").size() == 1));
        return incident(host, id).getAsJsonArray("updates").get(0).getAsJsonObject();
    }

    @Test
    public void profileScreenInAnIncidentHasOneStatusAction() throws Exception {
        raise(host);
        ActivityMain main = openMap(host, MARIA);
        assertTrue(host.run(() -> host.app.mIncidentManager.getIncidentCount() == 1));
        main.findViewById(R.id.nav_profile_button).performClick();
        Menu actions = ((Toolbar) main.findViewById(R.id.toolbar_actionbar)).getMenu();
        assertTrue(frames(host, () -> actions.findItem(ToolbarManager.ACTION_PROFILE_SAVE) != null));
        // Counts the menu items that have the update-status id; exactly one must be present once
        // the profile screen's own actions are in.
        int status = 0;
        for (int i = 0; i < actions.size(); i++) {
            status += actions.getItem(i).getItemId() == ToolbarManager.ACTION_UPDATE_STATUS ? 1 : 0;
        }
        assertEquals(1, status);
    }

    // ------------------------------------------------ helpers, also for SafezonePerimeterTest, UsersTest, DialogsTest

    /** A seeded user (the walkthrough seen) starts the app, signs in with Google and gets a fix; the map. */
    static ActivityMain openMap(TestHost host, String email) {
        // The token is "google-token-" plus the email up to its first dot, which gives
        // google-token-maria for MARIA, the same token api signs in with. An email without a dot
        // makes substring throw.
        host.addGoogleAccount(email, "google-token-" + email.substring(0, email.indexOf('.')));
        // Marks the walkthrough as seen, so launch goes toward sign-in and the map.
        host.app.mState.setWalkthroughCompletedStatus(true);
        host.launch();
        // Waits for both the ready map and host.service before the first fix is sent.
        assertTrue(host.run(() -> main(host) != null && host.service != null));
        assertTrue(host.fixAndDownload(LAT, LNG));
        // main is read again after the download, so the returned activity is the one on top at
        // that point.
        assertTrue(host.run(() -> main(host) != null));
        return main(host);
    }

    /** The map screen on top, once its map is ready; else null. */
    static ActivityMain main(TestHost host) {
        Activity a = host.current();
        // Null when another activity is on top or its map is not ready, which lets host.run keep
        // waiting on main(host) != null.
        return a instanceof ActivityMain && map((ActivityMain) a) != null ? (ActivityMain) a : null;
    }

    /** A location fix from the device's GPS in per-main, a while after the last one. */
    static void fix(TestHost host) {
        host.fix(LAT, LNG);
    }

    /** A push message from the server, as Google's push service delivers it (an ordered broadcast). */
    static void push(TestHost host) {
        // The RECEIVE action aimed at this package and category, with a message extra; the null
        // permission means receivers need none.
        host.app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(host.app.getPackageName()).setPackage(host.app.getPackageName())
                .putExtra("message", "entities changed"), null);
        host.run(() -> true);
    }

    /** The activity of this kind once it is on top. */
    static Activity open(TestHost host, Class<? extends Activity> kind) {
        // Waits until an activity of this class is on top, then returns it.
        assertTrue(host.run(() -> kind.isInstance(host.current())));
        return host.current();
    }

    static Fragment fragment(Activity main, String tag) {
        // Null when no fragment has this tag, as FragmentManager gives.
        return main.getFragmentManager().findFragmentByTag(tag);
    }

    /** Opens the drawer and taps its item with this text, as its list row does. */
    static void nav(TestHost host, String item) {
        // The drawer is looked up on the current activity, so ActivityMain must be on top.
        assertTrue(host.run(() -> host.current() instanceof ActivityMain));
        com.tallabex.arcangel.nav.NavigationDrawerFragment drawer = (com.tallabex.arcangel.nav.NavigationDrawerFragment)
                host.current().getFragmentManager().findFragmentById(R.id.fragment_drawer);
        drawer.openDrawer();
        int i = 0;
        // Finds the first item whose text equals item exactly; a text that no item has runs i past
        // the end of the list.
        while (!drawer.mNavigationItems.get(i).getText().equals(item)) {
            i++;
        }
        // Calls the drawer's selection handler with the found index, the same path a row tap
        // takes.
        drawer.onNavigationDrawerItemSelected(i);
        host.run(() -> true);
    }

    /** Waits while the screen draws its frames (the device's clock runs on), until done says so. */
    static boolean frames(TestHost host, java.util.function.BooleanSupplier done) {
        return host.run(() -> {
            // Each try advances the main looper's clock 20 ms and draws the whole window into a
            // throwaway bitmap of its size, so animations and draw-time work move on before done
            // is asked. A window with width or height 0 would make createBitmap throw.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            View screen = host.current().getWindow().getDecorView();
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            return done.getAsBoolean();
        });
    }

    /** Picks a spinner position as a user does and lets the selection reach its listener. */
    static void select(TestHost host, View spinner, int position) {
        ((Spinner) spinner).setSelection(position);
        // The selection reaches the listener through posted work, so the main looper is idled 100
        // ms before host.run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        host.run(() -> true);
    }

    /** The texts shown under a view, joined by '|'. */
    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // Depth first over visible views only, so a hidden group hides all its children. Each
        // TextView, EditTexts included, adds its text and a '|'; a row with "Gas leak" and
        // "Active" gives Gas leak|Active|.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                sb.append(((TextView) view).getText()).append('|');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    sb.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return sb.toString();
    }

    /** A call to the API server as another client (maria's second device) makes it. */
    static JsonObject api(TestHost host, String method, String path, String body) throws IOException {
        // Signs in at /auth/google with the google-token-maria token on every call, then sends the
        // request with the token it got back; the reply must be a JSON object.
        String at = "https://" + host.server.getHost(), json = "application/json";
        String token = str(json(http(at + "/auth/google", "POST", null, json, "{\"token\":\"google-token-maria\"}")), "token");
        return json(http(at + path, method, token, json, body));
    }

    static JsonObject json(byte[] bytes) {
        // Parses UTF-8 bytes as JSON; anything but an object makes getAsJsonObject throw
        // IllegalStateException.
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static byte[] http(String url, String method, String token, String type, String body) throws IOException {
        // A null body stays null, so no body and no Content-Type are sent.
        return http(url, method, token, type, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] http(String url, String method, String token, String type, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // Set even when token is null, in which case the header reads "Bearer null", as for signed
        // upload URLs.
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        // For an error status getInputStream throws IOException, so a failed request fails the
        // test that made it.
        return c.getInputStream().readAllBytes();
    }

    /** Raises an incident "Gas leak" over per-main through the API; its id. */
    static String raise(TestHost host) throws IOException {
        // Posts to the per-main perimeter of org-frmc as the second client; the reply's id is the
        // incident's id.
        return str(api(host, "POST", "/me/organization/org-frmc/perimeter/per-main", "{\"label\":\"Gas leak\",\"description\":\"Second floor lab\"}"), "id");
    }

    /** The row of an update list that shows this description. */
    static View row(ViewGroup list, String description) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches the description with its trailing '|', as texts writes it.
            if (texts(list.getChildAt(i)).contains(description + "|")) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + description);
    }

    /** An image file's bytes in this format. */
    static byte[] image(String format, int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image of that size, encoded by ImageIO under its format name, such as png or
        // jpg.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    /** Puts a file in the server's store as another client does; its URL. */
    static String upload(TestHost host, String extension, String type, byte[] bytes) throws IOException {
        // Asks the API for a signed upload URL for this extension and content type. The bytes are
        // PUT there without a token, and the returned url field becomes the file's address.
        JsonObject token = api(host, "GET", "/me/s3/" + extension + "?contentType=" + type, null);
        http(str(token, "signedUrl"), "PUT", null, type, bytes);
        return str(token, "url");
    }

    /** A report on the incident from maria's other device; its id. */
    static String report(TestHost host, String incident, String description, String attachment) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("description", description);
        // With a null attachment, Gson stores JSON null, so the key is still sent.
        body.addProperty("attachment", attachment);
        return str(api(host, "POST", "/event/" + incident + "/update", body.toString()), "id");
    }

    static JsonObject update(TestHost host, String incident, String id) {
        // Linear search of the incident's updates by id, giving null when none matches. The
        // incident must exist, or getAsJsonArray is called on null.
        for (JsonElement e : incident(host, incident).getAsJsonArray("updates")) {
            if (id.equals(str(e.getAsJsonObject(), "id"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The server's incidents. */
    static Map<String, JsonObject> incidents(TestHost host) {
        // Reads the fake server's private incidents field by reflection; it returns the server's
        // own map, so later reads see new changes.
        return ReflectionHelpers.getField(host.server, "incidents");
    }

    static JsonObject incident(TestHost host, String id) {
        return incidents(host).get(id);
    }

    static String str(JsonObject o, String key) {
        // A null object, a missing key and JSON null all give null; an object value would make
        // getAsString throw.
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
