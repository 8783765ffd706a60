/*
 * Edits an incident's title, description and status in a dialog-styled activity and sends only the
 * changed fields to the API client. The incident arrives as a sticky MessageIncidentDialog after
 * onResume registers with EventBus. onEventMainThread stores it with its go-to-map flag and calls
 * setDisplay to fill the fields and spinner. The spinner listener keeps mSelectedIndex current.
 * The save handler validates the inputs, builds a PartialIncident of the differences, then either
 * posts sticky map zoom and navigation messages or hides the main drawers, depending on the flag.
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
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.tallabex.arcangel.apputil.IncidentManager;
import com.tallabex.arcangel.arcangelapi.Model;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class DialogActivityIncident extends Activity implements AdapterView.OnItemSelectedListener {

    private ArcAngel mApp;
    private EventBus mBus = EventBus.getDefault();
    private EditText mTitle;
    private EditText mDescription;
    private Button mSaveButton;
    private Button mCancelButton;
    private Model.Entities_incident mIncident;
    /**
     * Copied from the message; chooses what save does after the update.
     */
    private boolean mGotoMap = false;

    private Spinner mSpinner;
    /**
     * Spinner position, or -1 after onNothingSelected, which save reports as a missing status.
     */
    private int mSelectedIndex;
    private List<String> mSpinnerArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_activity_incident);

        mApp = (ArcAngel) getApplication();

        mSpinner = (Spinner) findViewById(R.id.incident_dialog_status_spinner);
        // The spinner entries come from the same string array that mSpinnerArray reads;
        // indexToString turns a chosen position into the status string.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.incident_status_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(this);

        mTitle = (EditText) findViewById(R.id.incident_dialog_title);
        mDescription = (EditText) findViewById(R.id.incident_dialog_description);
        mSaveButton = (Button) findViewById(R.id.incident_dialog_submit);
        mCancelButton = (Button) findViewById(R.id.incident_dialog_cancel);

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mSpinnerArray = Arrays.asList(getResources().getStringArray(R.array.incident_status_array));

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in the order title, description, status; the first failure shows its
                // error and stops the save.
                String newTitle = mTitle.getText().toString();
                if (newTitle.equals("")) {
                    dataError(getString(R.string.incident_requires_title));
                } else {
                    String newDescription = mDescription.getText().toString();
                    if (newDescription.equals("")) {
                        dataError(getString(R.string.incident_requires_description));
                    } else {

                        if (mSelectedIndex == -1) {
                            dataError(getString(R.string.incident_requires_status));
                            return;
                        }
                        String newStatus = indexToString(mSelectedIndex);
                        Timber.d("checking: " + newStatus);
                        // No request is sent when all three values equal the incident's current
                        // ones, but the toast and the follow-up messages below still run.
                        if (!newTitle.equals(mIncident.label) ||
                                !newDescription.equals(mIncident.description) ||
                                !newStatus.equals(mIncident.status)) {

                            Timber.d("difference");

                            // Only changed fields are filled and the others stay null. For
                            // example, changing only the title sends a label with a null
                            // description and a null status.
                            Model.PartialIncident updatedIncident = new Model.PartialIncident();
                            updatedIncident.description = null;
                            updatedIncident.label = null;
                            updatedIncident.status = null;

                            if (!newTitle.equals(mIncident.label)) {
                                updatedIncident.label = newTitle;
                            }
                            if (!newDescription.equals(mIncident.description)) {
                                updatedIncident.description = newDescription;
                            }
                            if (!newStatus.equals(mIncident.status)) {
                                updatedIncident.status = newStatus;
                            }
                            mApp.mApiClient.updateIncident(mIncident.id, updatedIncident);
                            onBackPressed();
                        }
                        Toast.makeText(
                                DialogActivityIncident.this,
                                getString(R.string.incident_save_attempt),
                                Toast.LENGTH_LONG).show();

                        // With the flag set, a zoom to the incident's geohash and a
                        // navigate-to-map message are posted sticky, so subscribers that register
                        // later still receive them.
                        if (mGotoMap) {
                            mBus.postSticky(new IncidentManager.MessageZoom(mIncident.finalGeoHash));
                            mBus.postSticky(new ActivityMain.MessageNavigateToFragment("map", null));
                        } else {
                            mBus.postSticky(new ActivityMain.MessageHideTopAndBottomDrawers());
                            onBackPressed();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mBus.registerSticky(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mBus.unregister(this);
    }

    private void dataError(String error) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(error)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.dialog_acknowledge), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,final int id) {}
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Timber.d("selected position is: " + position);
        mSelectedIndex = position;
    }

    public void onNothingSelected(AdapterView<?> parent) {
        mSelectedIndex = -1;
    }

    /**
     * pending gives 0, active gives 1 and any other string gives 2; the status is dereferenced, so
     * it must be non-null.
     */
    private int stringToIndex(String status) {
        return (status.equals("pending")) ? 0 :
                status.equals("active") ? 1 : 2;
    }

    /**
     * Inverse of stringToIndex for 0 and 1, and every other index gives inactive. So an incident
     * whose status is neither pending nor active shows at position 2 and is compared as inactive
     * on save.
     */
    private String indexToString(int index) {
        return (index == 0) ? "pending" :
                (index == 1) ? "active" : "inactive";
    }

    /**
     * Spinner selection changes are reported through onItemSelected, which keeps mSelectedIndex in
     * step with the shown status.
     */
    private void setDisplay() {
        mTitle.setText(mIncident.label);
        mDescription.setText(mIncident.description);
        mSpinner.setSelection(stringToIndex(mIncident.status));
    }

    /**
     * Removes the sticky message first so a later resume does not deliver it again and overwrite
     * edits in progress through setDisplay.
     */
    public void onEventMainThread(MessageIncidentDialog msg) {
        mBus.removeStickyEvent(msg);
        Timber.d("INCIDENT DIALOG");
        mIncident = msg.mIncident;
        mGotoMap = msg.mGoToMap;
        setDisplay();
    }

    /**
     * The one-argument constructor leaves mGoToMap false, so save ends by hiding the drawers
     * instead of opening the map.
     */
    public static class MessageIncidentDialog {
        public Model.Entities_incident mIncident;
        public boolean mGoToMap = false;
        public MessageIncidentDialog(Model.Entities_incident incident) {
            mIncident = incident;
            mGoToMap = false;
        }
        public MessageIncidentDialog(Model.Entities_incident incident, boolean goToMap) {
            mIncident = incident;
            mGoToMap = goToMap;
        }
    }
}
