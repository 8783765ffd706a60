/*
 * Lets the user switch one safezone between active and inactive from a dialog-styled screen. The
 * safezone arrives as a sticky MessageSafezoneDialog after sticky registration in onResume. After
 * a configuration change it comes back through the retained instance instead. setDisplay copies
 * the label, description and status into the views, with spinner position 0 meaning active and 1
 * inactive. Save compares the chosen status with the stored one and calls one of two
 * updateSafezone overloads only when it changed. It then hides the drawers, closes the dialog,
 * shows a toast and, if asked, zooms the map and navigates to it.
 */
package com.tallabex.arcangel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tallabex.arcangel.apputil.IncidentManager;
import com.tallabex.arcangel.arcangelapi.Model;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class DialogActivitySafezone extends Activity implements AdapterView.OnItemSelectedListener {
    private EventBus mBus = EventBus.getDefault();
    private Button mCancelButton, mSaveButton;
    private Spinner mSpinner;
    private TextView mTitle, mDescription;
    private Model.Entities_safezone mSafezone;
    /**
     * Spinner position: 0 is active, 1 is inactive, and -1 means nothing is selected. It is 0
     * until the first callback.
     */
    private int mSelectedIndex;
    private List<String> mSpinnerArray;
    private ArcAngel mApp;
    private boolean mGotoMap = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_activity_safezone);
        mApp = (ArcAngel) getApplication();

        mSpinner = (Spinner) findViewById(R.id.safezone_dialog_status_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.safezone_status_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(this);

        mTitle = (TextView)findViewById(R.id.safezone_dialog_title);
        mDescription = (TextView) findViewById(R.id.safezone_dialog_description);
        mSaveButton = (Button) findViewById(R.id.safezone_dialog_submit);
        mCancelButton = (Button)findViewById(R.id.safezone_dialog_cancel);

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mSpinnerArray = Arrays.asList(getResources().getStringArray(R.array.safezone_status_array));

        // After a configuration change the message returned by onRetainNonConfigurationInstance is
        // replayed through the same handler, so the views are filled before onResume.
        if (getLastNonConfigurationInstance() != null) {
            onEventMainThread((MessageSafezoneDialog) getLastNonConfigurationInstance());
        }

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reached after onNothingSelected has set -1; the alert keeps the dialog
                // open.
                if (mSelectedIndex == -1) {
                    dataError(getString(R.string.safezone_requires_status));
                    return;
                }

                // Index 0 maps to true and every other index to false.
                boolean newStatus = indexToBoolean(mSelectedIndex);
                Timber.d("checking: " + newStatus);
                // When the status is unchanged, no request is made, but the drawers are still
                // hidden, the dialog closes and the toast still shows.
                if (newStatus != mSafezone.isActive) {
                    Timber.d("difference");
                    // Label, description and geometry are copied unchanged, so only the active
                    // flag differs from the stored safezone.
                    Model.PartialSafezone updatedSafezone = new Model.PartialSafezone();
                    updatedSafezone.description = mSafezone.description;
                    updatedSafezone.label = mSafezone.label;
                    updatedSafezone.geometry = mSafezone.geometry;
                    updatedSafezone.isActive = newStatus;

                    // Without an event id the full safezone object is sent, with the organization
                    // as a separate argument. organizationId is cleared only while the call
                    // serialises the body, so the instance that came with the message keeps it.
                    if (mSafezone.eventId == null) {
                        // The stored instance takes the new status before sending, so the full
                        // object carries it.
                        mSafezone.isActive = newStatus;
                        String org = mSafezone.organizationId;
                        // The organization is passed separately instead of inside the safezone.
                        mSafezone.organizationId = null;
                        mApp.mApiClient.updateSafezone(mSafezone, org);
                        mSafezone.organizationId = org;
                    } else {
                        mApp.mApiClient.updateSafezone(mSafezone.eventId, mSafezone.id, updatedSafezone);
                    }
                }

                // Runs on every save path, whether or not an update was sent.
                mBus.postSticky(new ActivityMain.MessageHideTopAndBottomDrawers());
                onBackPressed();
                Toast.makeText(DialogActivitySafezone.this, getString(R.string.safezone_save_attempt), Toast.LENGTH_LONG).show();
                if (mGotoMap) {
                    // The zoom is sticky so the map can still receive it once it registers, but
                    // the navigation is a plain post that only reaches subscribers registered
                    // right now.
                    mBus.postSticky(new IncidentManager.MessageZoom(mSafezone.finalGeoHash));
                    mBus.post(new ActivityMain.MessageNavigateToFragment("map", null));
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sticky registration delivers a MessageSafezoneDialog posted before this activity
        // started.
        mBus.registerSticky(this);

    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The sticky message is gone by now, so a rotation hands the safezone to the new instance.
        return new MessageSafezoneDialog(mSafezone, mGotoMap);
    }

    @Override
    public void onPause() {
        super.onPause();
        mBus.unregister(this);
    }

    private void dataError(String errorMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errorMsg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.dialog_acknowledge), new DialogInterface.OnClickListener() {
                    // Empty handler: the button only dismisses the alert, and since it is not
                    // cancelable, this button is the only way to close it.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        Timber.d("selected position is: " + position);
        mSelectedIndex = position;
    }

    public void onNothingSelected(AdapterView<?> parent) {
        mSelectedIndex = -1;
    }

    /**
     * Must match the order of safezone_status_array, where active comes first; indexToBoolean
     * reverses it for 0 and 1.
     */
    private int booleanToIndex(boolean isActive) {
        if (isActive) {
            return 0;
        }
        return 1;
    }

    private boolean indexToBoolean(int index) {
        if (index == 0) {
            return true;
        }
        return false;
    }

    private void setDisplay() {
        mTitle.setText(mSafezone.label);
        mDescription.setText(mSafezone.description);
        mSpinner.setSelection(booleanToIndex(mSafezone.isActive));
    }

    /**
     * Posted sticky by the opener; the one-argument constructor leaves map navigation off.
     */
    public static class MessageSafezoneDialog {
        public Model.Entities_safezone mSafezone;
        public boolean mGoToMap = false;

        public MessageSafezoneDialog(Model.Entities_safezone safezone) {
            mSafezone = safezone;
            mGoToMap = false;
        }

        public MessageSafezoneDialog(Model.Entities_safezone safezone, boolean goToMap) {
            mSafezone = safezone;
            mGoToMap = goToMap;
        }
    }

    public void onEventMainThread(MessageSafezoneDialog msg) {
        // Removed first so a later onResume does not deliver it again and reset the spinner to the
        // stored status, discarding the user's choice.
        mBus.removeStickyEvent(msg);
        Timber.d("SAFEZONE DIALOG");
        mSafezone = msg.mSafezone;
        mGotoMap = msg.mGoToMap;
        setDisplay();
    }
}
