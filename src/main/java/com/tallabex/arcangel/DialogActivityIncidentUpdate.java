/*
 * Edits an existing incident update in a dialog-styled activity and sends it back through the
 * app's API client only if something changed. onResume registers for sticky EventBus events and
 * onPause unregisters. While registered, onEventMainThread receives the record and the map flag,
 * stores them and calls setDisplay to fill the form. On save, the description, the status spinner
 * position and the public checkbox are compared with the stored record, and a status change
 * becomes new approvedBy/rejectedBy values. An attachment shows either as an image loaded with Ion
 * or as a play icon that opens a cached or downloaded video.
 */
package com.tallabex.arcangel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.tallabex.arcangel.apputil.IncidentManager;
import com.tallabex.arcangel.arcangelapi.Model;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class DialogActivityIncidentUpdate extends Activity implements AdapterView.OnItemSelectedListener {
    private List<String> mSpinnerArray;
    private EditText mDescription;
    private Button mSaveButton;
    private Button mCancelButton;
    private Spinner mSpinner;
    private ImageView mImage;
    private RelativeLayout mImageContainer;
    private TextView mImageAltText;
    private ProgressBar mProgressSpinner;
    private EventBus mBus = EventBus.getDefault();
    /**
     * Current spinner position, or -1 when the spinner reports nothing selected, which makes save
     * show an error instead of sending.
     */
    private int mSelectedIndex;
    /**
     * Position derived from the record in setDisplay; save compares mSelectedIndex against it to
     * tell whether the status changed.
     */
    private int mInitialSelectedIndex;
    private ArcAngel mApp;
    /**
     * Record being edited, set only from MessageIncidentUpdateDialog; it is null until that
     * message arrives, and the save handler reads it without a check.
     */
    private Model.Entities_incidentUpdate mIncidentUpdate;
    private CheckBox mPublicCheckBox;
    /**
     * When true, a valid save also posts messages to zoom to the record's geohash and switch to
     * the map fragment.
     */
    private boolean mGotoMap = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_activity_incident_update);
        mApp = (ArcAngel)this.getApplication();

        mSpinner = (Spinner)findViewById(R.id.incident_update_dialog_status_spinner);
        // The save logic treats spinner position 0 as pending, 1 as active and any other position
        // as inactive.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.incident_update_status_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(this);

        mDescription = (EditText)findViewById(R.id.incident_update_dialog_description);

        mSaveButton = (Button)findViewById(R.id.incident_update_dialog_submit);
        mCancelButton = (Button)findViewById(R.id.incident_update_dialog_cancel);

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogActivityIncidentUpdate.this.onBackPressed();
            }
        });

        mSpinnerArray = Arrays.asList(getResources().getStringArray(R.array.incident_update_status_array));

        mImage = (ImageView)findViewById(R.id.incident_update_dialog_image);
        mImageContainer = (RelativeLayout)findViewById(R.id.incident_update_dialog_image_container);
        mProgressSpinner = (ProgressBar)findViewById(R.id.incident_update_dialog_progress);
        mImageAltText = (TextView)findViewById(R.id.incident_update_dialog_image_text_alternate);
        mPublicCheckBox = (CheckBox)findViewById(R.id.incident_update_dialog_public);

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Validation runs first: an empty description or no status selection shows a modal
                // error, and nothing is sent.
                String newDescription = mDescription.getText().toString();

                // description check
                if (newDescription.equals("")) {
                    dataError(getString(R.string.incident_update_requires_description));
                }

                // status check
                else if (mSelectedIndex == -1) {
                    dataError(getString(R.string.incident_update_requires_status));
                }

                else {
                    boolean newPublic = mPublicCheckBox.isChecked();
                    // A request goes out only if the description, status position or public flag
                    // differs. With no change the dialog stays open, but the toast and bus
                    // messages below still go out.
                    if (!newDescription.equals(mIncidentUpdate.description) ||
                        mSelectedIndex != mInitialSelectedIndex ||
                        newPublic != mIncidentUpdate.isPublic) {
                        Timber.d("difference");

                        // The partial record is built from scratch, so each field the server
                        // should keep is filled in, either from the form or copied from the stored
                        // record.
                        Model.PartialIncidentUpdate updated = new Model.PartialIncidentUpdate();
                        updated.description = newDescription;
                        updated.isPublic = newPublic;

                        // Only a status change rewrites the reviewer fields. For example, moving
                        // from position 0 to 1 sets approvedBy to the current profile id and
                        // clears rejectedBy. An unchanged status carries both values over as they
                        // are.
                        if (mSelectedIndex != mInitialSelectedIndex) {
                            // Did they becoming pending?
                            if (mSelectedIndex == 0) {
                                updated.approvedBy = null;
                                updated.rejectedBy = null;
                            }

                            // Did they becoming active?
                            else if (mSelectedIndex == 1) {
                                updated.approvedBy = mApp.mProfileManager.getProfileId();
                                updated.rejectedBy = null;
                            }

                            // Did they becoming inactive?
                            else {
                                updated.approvedBy = null;
                                updated.rejectedBy = mApp.mProfileManager.getProfileId();
                            }
                        }
                        else {
                            updated.approvedBy = mIncidentUpdate.approvedBy;
                            updated.rejectedBy = mIncidentUpdate.rejectedBy;
                        }

                        // Copy-fields
                        updated.geometry = mIncidentUpdate.geometry;
                        updated.attachment = mIncidentUpdate.attachment;
                        updated.officialUpdate = mIncidentUpdate.officialUpdate;

                        // Addressed by the parent incident id and the update's own id. The call's
                        // outcome is not checked here and the dialog closes at once, so the toast
                        // only reports an attempt.
                        mApp.mApiClient.updateIncidentUpdate(mIncidentUpdate.parentIncidentId, mIncidentUpdate.id, updated);
                        onBackPressed();
                    }
                    Toast.makeText(DialogActivityIncidentUpdate.this, getString(R.string.incident_update_save_attempt), Toast.LENGTH_LONG).show();
                    if (mGotoMap) {
                        // Sticky posts stay on the bus until removed, so a subscriber that
                        // registers later still receives them; the zoom target is posted before
                        // the navigation request.
                        mBus.postSticky(new IncidentManager.MessageZoom(mIncidentUpdate.finalGeoHash));
                        mBus.postSticky(new ActivityMain.MessageNavigateToFragment("map", null));

                    }

                    mBus.postSticky(new ActivityMain.MessageHideTopAndBottomDrawers());
                }
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
        // registerSticky delivers any waiting MessageIncidentUpdateDialog right away; that is how
        // the record reaches this activity.
        mBus.registerSticky(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so events arrive only while the activity is in the foreground.
        mBus.unregister(this);
    }

    /**
     * Shows a non-cancelable alert whose single button only dismisses it; the form keeps its
     * contents so the user can correct them.
     */
    private void dataError(String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(error)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.dialog_acknowledge), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // An item was selected. You can retrieve the selected item using
        // parent.getItemAtPosition(pos)
        Timber.d("selected position is: " + position);
        mSelectedIndex = position;

    }

    /**
     * -1 is the value the save handler checks before it will save without a status.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Another interface callback
        mSelectedIndex = -1;
    }

    /**
     * Maps a status word to its spinner position. Any word other than "pending" or "active" gives
     * 2, and a null argument throws NullPointerException.
     */
    private int stringToIndex(String str) {
        if (str.equals("pending")) {
            return 0;
        }
        else if (str.equals("active")) {
            return 1;
        }
        return 2;
    }
    /**
     * Inverse of stringToIndex: 0 and 1 give "pending" and "active", and every other number gives
     * "inactive".
     */
    private String indexToString(int i) {
        if (i == 0) return "pending";
        if (i == 1) return "active";
        return "inactive";
    }


    /**
     * Fills every control from mIncidentUpdate, so it must run after that field is set. The status
     * comes from which reviewer fields hold a non-empty id.
     */
    private void setDisplay() {
        mDescription.setText(mIncidentUpdate.description);

        int spinnerSetting;
        boolean approved = false;
        boolean rejected = false;
        if ((mIncidentUpdate.approvedBy != null) && (!mIncidentUpdate.approvedBy.equals(""))) {
            approved = true;
        }
        if ((mIncidentUpdate.rejectedBy != null) && (!mIncidentUpdate.rejectedBy.equals(""))) {
            rejected = true;
        }

        // When both fields hold an id, no status matches, so it falls back to pending. A non-empty
        // approvedBy with an empty rejectedBy counts as approved only, giving position 1.
        if (approved && rejected) {
            // error, for now make it pending
            spinnerSetting = 0;
            mSelectedIndex = 0;
        }
        else if (!approved && !rejected) {
            // pending
            spinnerSetting = 0;
            mSelectedIndex = 0;
        }
        else if (approved) {
            // active
            spinnerSetting = 1;
            mSelectedIndex = 1;
        }
        // rejected
        else  {
            spinnerSetting = 2;
            mSelectedIndex = 2;
        }

        mSpinner.setSelection(spinnerSetting);
        // Recorded next to setSelection so that save compares against the status shown when the
        // record loaded.
        mInitialSelectedIndex = spinnerSetting;

        // Public checkbox
        mPublicCheckBox.setChecked(mIncidentUpdate.isPublic);
        // An update that is already public gets a disabled checkbox, so from here public can be
        // turned on but not off.
        if (mIncidentUpdate.isPublic) {
            mPublicCheckBox.setEnabled(false);
        }
        else {
            mPublicCheckBox.setEnabled(true);
        }

        // Image items  -- Display the image if there is one
        if ((mIncidentUpdate.attachment != null) && (!mIncidentUpdate.attachment.equals(""))){
            mImageAltText.setVisibility(View.INVISIBLE);
            mProgressSpinner.setVisibility(View.VISIBLE);
            mImage.setVisibility(View.VISIBLE);

            if (FragmentIncidentUpdate.isImage(mIncidentUpdate.attachment)) {
                Timber.d("it's an image");
                // Ion shows the placeholder while loading and the error icon on failure. The
                // callback ignores the exception, so in either case it hides the progress bar and
                // makes the image open the viewer.
                Ion.with(mImage)
                        .placeholder(R.drawable.ic_action_picture)
                        .error(R.drawable.ic_action_cancel)
                        .load(mIncidentUpdate.attachment)
                        .setCallback(new FutureCallback<ImageView>() {
                            @Override
                            public void onCompleted(Exception e, ImageView result) {
                                Timber.d("should be displaying it -- need to set callback still");

                                mProgressSpinner.setVisibility(View.INVISIBLE);
                                mImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Timber.d("CLICKED!!!");
                                        // The attachment URL is posted before the navigation
                                        // request and stays on the bus for a later subscriber;
                                        // then this dialog closes.
                                        mBus.postSticky(new FragmentImageView.MessageImage(mIncidentUpdate.attachment));
                                        mBus.postSticky(new ActivityMain.MessageNavigateToFragment("image", FragmentImageView.class));
                                        DialogActivityIncidentUpdate.this.onBackPressed();
                                    }
                                });
                            }
                        });
            }

            else {
                mImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play_dark));
                // Keeps the text after the last slash, so "media/clip.mp4" gives "clip.mp4", and
                // with no slash the whole string is kept. The path joins mVideoStorageDirName to
                // it by plain concatenation, so that name must already end with a separator.
                String fn = mIncidentUpdate.attachment.substring(mIncidentUpdate.attachment.lastIndexOf('/') + 1, mIncidentUpdate.attachment.length());
                final File f = new File(mApp.mVideoStorageDirName + fn);
                // A copy already on disk is played directly instead of being downloaded again.
                if (f.exists()) {
                    // Video is already stored locally
                    mProgressSpinner.setVisibility(View.INVISIBLE);
                    mImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
                            // setDataAndType replaces the data set by the constructor and adds a
                            // MIME type, so any app that handles video can be chosen.
                            intent.setDataAndType(Uri.fromFile(f), "video/*");
                            startActivity(intent);
                        }
                    });
                }
                else {
                    // Downloads straight into the cache file, so a later open of the same
                    // attachment takes the branch above. Until the callback runs, the image has no
                    // click action.
                    Ion.with(this)
                            .load(mIncidentUpdate.attachment)
                            .write(new File(mApp.mVideoStorageDirName + fn))
                            .setCallback(new FutureCallback<File>() {
                                @Override
                                public void onCompleted(Exception e, final File f) {
                                    mProgressSpinner.setVisibility(View.INVISIBLE);
                                    // A failed download has no file to play: what it wrote is
                                    // removed, so the next open downloads it again.
                                    if (e != null) {
                                        new File(mApp.mVideoStorageDirName + fn).delete();
                                        mImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_cancel));
                                        return;
                                    }
                                    mImage.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
                                            intent.setDataAndType(Uri.fromFile(f), "video/*");
                                            startActivity(intent);
                                        }
                                    });
                                }
                            });
                }


            }
        }
        else {
            // If no image alternate, get rid of all image items
            Timber.d("alternate");
            // GONE rather than INVISIBLE, so the image area takes no space in the layout.
            mImageAltText.setVisibility(View.GONE);
            mProgressSpinner.setVisibility(View.GONE);
            mImage.setVisibility(View.GONE);

        }
    }


    public void onEventMainThread(MessageIncidentUpdateDialog msg) {
        // Removed at once, so the same record is not delivered again the next time onResume
        // registers for sticky events.
        mBus.removeStickyEvent(msg);
        Timber.d("INCIDENT UPDATE DIALOG");
        mIncidentUpdate = msg.mIncidentUpdate;
        mGotoMap = msg.mGoToMap;
        setDisplay();
    }

    /**
     * Carries the record to edit and whether saving should jump to the map; the one-argument
     * constructor leaves that flag false.
     */
    public static class MessageIncidentUpdateDialog {
        public Model.Entities_incidentUpdate mIncidentUpdate;
        public boolean mGoToMap = false;
        public MessageIncidentUpdateDialog(Model.Entities_incidentUpdate incidentUpdate) {
            mIncidentUpdate = incidentUpdate;
            mGoToMap = false;
        }
        public MessageIncidentUpdateDialog(Model.Entities_incidentUpdate incidentUpdate, boolean goToMap) {
            mIncidentUpdate = incidentUpdate;
            mGoToMap = goToMap;
        }
    }

}
