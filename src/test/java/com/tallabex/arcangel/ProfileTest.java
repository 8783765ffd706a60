/*
 * Tests the profile screen of the signed-in user. Fields are edited, saved through the toolbar's
 * save action, and read back from the server's user record by reflection. The photo tests answer
 * the camera button with a camera component registered on the package manager, which writes a JPEG
 * to the path the app asked for. The result is handed back to the activity, and the picture is
 * followed through crop and upload, the image on screen, and the download into the app's files.
 */
package com.tallabex.arcangel;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.widget.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.tallabex.arcangel.apputil.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Rule
    public TestHost host = new TestHost();

    private JsonObject serverAttributes() {
        Map<String, Object> users = ReflectionHelpers.getField(host.server, "users");
        // Read afresh from the server's users map on each call, so polls see the latest save.
        return ReflectionHelpers.getField(users.get("u-maria"), "attributes");
    }

    /** Maria signed in, on her profile screen opened from the bottom bar. */
    private Activity openProfile() {
        host.signIn("maria.alvarez@example.invalid", "google-token-maria");
        // Waits for the organisation to load; its name is among the texts the profile screen must
        // show.
        assertTrue(host.run(() -> host.app.mOrganizationManager.contains("org-frmc")));
        Activity main = host.start(ActivityMain.class);
        // Waits for the map to be ready before the bottom bar is used.
        assertTrue(host.run(() -> ReflectionHelpers.<Boolean>getField(main, "mMapReady")));
        main.findViewById(R.id.nav_profile_button).performClick();
        assertTrue(host.run(() -> host.texts().containsAll(Arrays.asList("Maria Alvarez",
                "maria.alvarez@example.invalid", "3035550111", "Front Range Medical Campus"))));
        return main;
    }

    @Test
    public void profileShowsEditsAndSavesAttributesAndOrganisationNamesSurviveARestart() {
        Activity main = openProfile();
        ((EditText) main.findViewById(R.id.layout_profile_address)).setText("1437 Bannock St, Denver");
        ((EditText) main.findViewById(R.id.layout_profile_medical)).setText("Penicillin allergy");
        ((EditText) main.findViewById(R.id.profile_emergency_contact_1_phone)).setText("3035550188");
        main.findViewById(R.id.layout_profile_dob).performClick();
        // The click opens a DatePickerDialog, found here as the latest dialog shown.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from zero, so month 2 is shown as 03.
        picker.updateDate(1984, 2, 14);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.run(() -> host.texts().contains("1984-03-14")));

        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar_actionbar);
        // The save runs through the toolbar's menu action, as a tap on its save item would.
        toolbar.getMenu().performIdentifierAction(ToolbarManager.ACTION_PROFILE_SAVE, 0);
        assertTrue(host.run(() -> serverAttributes().has("medical")));
        JsonObject saved = serverAttributes();
        assertEquals("1437 Bannock St, Denver", saved.get("address").getAsString());
        assertEquals("Penicillin allergy", saved.get("medical").getAsString());
        // Only the date part is pinned; the time after the T is not checked.
        assertTrue(saved.get("dob").getAsString().startsWith("1984-03-14T"));
        // The first emergency contact field is entry 0 of the server's emergencyContacts array.
        assertEquals("3035550188", saved.getAsJsonArray("emergencyContacts").get(0).getAsJsonObject().get("number").getAsString());

        // After a restart the organisation's name comes from the saved state.
        String stored = PreferenceManager.getDefaultSharedPreferences(host.app).getString("AppState_v2", null);
        host.app.mState = host.app.mGson.fromJson(stored, AppState_v2.class);
        host.app.mState.reinit(host.app);
        assertEquals("Front Range Medical Campus",
                new OrganizationManager(host.app).organizationsAsString(new ArrayList<>(Collections.singletonList("org-frmc"))));
    }

    @Test
    public void photoFromTheCameraIsCroppedUploadedShownAndDownloadedIntact() throws Exception {
        Activity main = openProfile();
        Intent shot = photoFromTheCamera(main);
        // The result goes to the same activity that started the camera, which hands the photo on
        // to be cropped.
        shadowOf(main).receiveResult(shot, Activity.RESULT_OK, new Intent());

        // ActivityCrop uploads it; the server's profile names the new upload.
        assertTrue(host.run(() -> serverAttributes().has("photo")));
        String url = serverAttributes().get("photo").getAsString();
        Map<String, Object> s3 = ReflectionHelpers.getField(host.server, "s3Files");
        // A single file is expected in the server's S3 store, so its first key names the upload,
        // and the profile URL must end with that key.
        assertTrue(url.endsWith("/s3/" + s3.keySet().iterator().next()));
        byte[] uploaded = ReflectionHelpers.getField(s3.values().iterator().next(), "body");

        // The profile screen shows that picture: the square crop, 512 pixels a side.
        ImageView picture = (ImageView) main.findViewById(R.id.layout_profile_picture);
        assertTrue(host.run(() -> { // Ion loads the picture when its drawable is drawn
            // Each poll draws the whole window onto a 320x480 bitmap, because Ion only starts
            // loading when its drawable is drawn.
            main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
            return picture.getDrawable() != null && picture.getDrawable().getClass().getSimpleName().equals("IonDrawable")
                    && ReflectionHelpers.callInstanceMethod(picture.getDrawable(), "getBitmapInfo") != null;
        }));
        Object shown = ReflectionHelpers.callInstanceMethod(picture.getDrawable(), "getBitmapInfo");
        // The 800x600 photo was cropped to a square and scaled, so the image shown is 512 pixels a
        // side.
        assertEquals(new Point(512, 512), ReflectionHelpers.getField(shown, "originalSize"));

        // The next profile fetch downloads the new photo to files/profile.jpg byte for byte.
        host.app.mProfileManager.fetchProfile();
        // The download is finished once the saved state records this URL as the last one
        // downloaded.
        assertTrue(host.run(() -> url.equals(host.app.mState.getLastProfileURLDownloaded())));
        assertArrayEquals(uploaded, Files.readAllBytes(new File(host.app.getFilesDir(), "profile.jpg").toPath()));

        // A later save of the other fields keeps the photo, on the server and in the app.
        ((EditText) main.findViewById(R.id.layout_profile_medical)).setText("Asthma");
        ((Toolbar) main.findViewById(R.id.toolbar_actionbar)).getMenu().performIdentifierAction(ToolbarManager.ACTION_PROFILE_SAVE, 0);
        assertTrue(host.run(() -> serverAttributes().has("medical") && serverAttributes().get("medical").getAsString().equals("Asthma")));
        // The photo entry still holds the same URL after the other fields are saved.
        assertEquals(new JsonPrimitive(url), serverAttributes().get("photo"));
        assertEquals(url, host.app.mProfileManager.getProfileImageUrl());
    }

    @Test
    public void photoTakenWhileTheDeviceTurnedIsStillCroppedAndUploaded() throws Exception {
        Intent shot = photoFromTheCamera(openProfile());

        // the device turns while the camera is open
        shadowOf(host.rotate()).receiveResult(shot, Activity.RESULT_OK, new Intent());
        // The result is delivered to the activity the rotation recreated, and it must still lead
        // to an upload.
        assertTrue(host.run(() -> serverAttributes().has("photo")));
    }

    /** A camera app on the device answers the profile's camera button: it writes an 800x600 photo where it was asked to. */
    private Intent photoFromTheCamera(Activity main) throws IOException {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // The activity and its intent filter make ACTION_IMAGE_CAPTURE resolve to this component.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        main.findViewById(R.id.layout_profile_camera).performClick();
        // The camera intent is collected among the intents that leave the app; the last one is
        // taken.
        assertTrue(host.run(() -> !host.outside.isEmpty()));
        Intent shot = host.outside.get(host.outside.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.RED);
        // The output Uri was chosen by the app, and the JPEG is written to its file path as a
        // camera would.
        try (FileOutputStream out = new FileOutputStream(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return shot;
    }
}
