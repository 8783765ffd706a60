/*
 * Collects a new safezone's title, description, size and parent incident in a dialog-styled
 * activity and sends it through the app's API client. The center point arrives as a sticky
 * EventBus message once onResume registers. onEventMainThread stores that point and resets the
 * form via setDisplay. A SeekBar with eleven positions picks the size from fixed tables, and a
 * spinner lists the incidents held by the incident manager. Saving checks the text fields, then
 * builds the request from the stored point, the chosen distance and the incident id, and closes
 * the dialog.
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
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.tallabex.arcangel.arcangelapi.Model;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class DialogActivityNewSafezone extends Activity implements AdapterView.OnItemSelectedListener {
    /**
     * All four tables share keys 0 to 10, which are the SeekBar positions; the text tables hold
     * the labels shown for each position.
     */
    private static final HashMap<Integer, Float> mDistancesInKm;
    private static final HashMap<Integer, String> mDistancesInKmText;
    private static final HashMap<Integer, Float> mDistancesInMiles;
    private static final HashMap<Integer, String> mDistancesInMilesText;
    private EditText mTitle;
    private EditText mDescription;
    private Button mSaveButton;
    private Button mCancelButton;
    private Spinner mSpinner;
    private EventBus mBus = EventBus.getDefault();
    private int mSelectedIndex;
    private ArcAngel mApp;
    private boolean mGotoMap = false;
    private float mDistance = 32.8084f;
    /**
     * Center point from MessageNewSafezoneDialog; save reads it, so the message must have arrived
     * first.
     */
    private LatLng mLatLng;
    private SeekBar mSeekBar;
    private HashMap<Integer, String> distanceInKmText;
    private TextView mSIdisplay;
    private TextView mImperialDisplay;
    private List<String> mSpinnerArray;
    /**
     * Id of the incident at the chosen spinner position; it stays null if no position has been
     * selected, for example when no incidents are loaded.
     */
    private String mSelectedIncidentId;
    private ArrayList<String> mIncidentNames = new ArrayList<String>();
    /**
     * Maps spinner position to incident id; it is filled in the same loop as mIncidentNames, so
     * both lists share positions.
     */
    private HashMap<Integer, String> mIndexToIncidentId = new HashMap<Integer, String>();

    static {
        mDistancesInKm = new HashMap<Integer, Float>();
        mDistancesInKm.put(0, 0.01f);       // 10 m
        mDistancesInKm.put(1, 0.03f);       // 30 m
        mDistancesInKm.put(2, 0.05f);       // 50 m
        mDistancesInKm.put(3, 0.1f);        // 100 m
        mDistancesInKm.put(4, 0.3f);        // 300 m
        mDistancesInKm.put(5, 0.5f);        // 500 m
        mDistancesInKm.put(6, 1f);          // 1 km
        mDistancesInKm.put(7, 3f);          // 3 km
        mDistancesInKm.put(8, 5f);          // 5 km
        mDistancesInKm.put(9, 10f);         // 10 km
        mDistancesInKm.put(10, 30f);        // 30 km

        mDistancesInKmText = new HashMap<Integer, String>();
        mDistancesInKmText.put(0, "10 m");
        mDistancesInKmText.put(1, "30 m");
        mDistancesInKmText.put(2, "50 m");
        mDistancesInKmText.put(3, "100 m");
        mDistancesInKmText.put(4, "300 m");
        mDistancesInKmText.put(5, "500 m");
        mDistancesInKmText.put(6, "1 km");
        mDistancesInKmText.put(7, "3 km");
        mDistancesInKmText.put(8, "5 km");
        mDistancesInKmText.put(9, "10 km");
        mDistancesInKmText.put(10, "30 km");


        mDistancesInMiles = new HashMap<Integer, Float>();
        for (int n: mDistancesInKm.keySet()) {
            // Miles are derived from kilometres with the factor 0.62137; for example, key 7 gives
            // 3 × 0.62137 = 1.86411.
            mDistancesInMiles.put(n, mDistancesInKm.get(n) * .62137f);
        }
        mDistancesInMilesText = new HashMap<Integer, String>();
        // These labels are written by hand and rounded, so they must be kept in step with the
        // kilometre table.
        mDistancesInMilesText.put(0, "33 ft");
        mDistancesInMilesText.put(1, "100 ft");
        mDistancesInMilesText.put(2, "55 yd");
        mDistancesInMilesText.put(3, "330 ft");
        mDistancesInMilesText.put(4, "0.2 miles");
        mDistancesInMilesText.put(5, "0.3 miles");
        mDistancesInMilesText.put(6, "0.6 miles");
        mDistancesInMilesText.put(7, "2 miles");
        mDistancesInMilesText.put(8, "3 miles");
        mDistancesInMilesText.put(9, "6.2 miles");
        mDistancesInMilesText.put(10, "18.6 miles");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_activity_new_safezone);
        mApp = (ArcAngel)this.getApplication();

        mSIdisplay = (TextView)findViewById(R.id.new_safezone_dialog_si);
        mImperialDisplay = (TextView)findViewById(R.id.new_safezone_dialog_imperial);

        mSeekBar = (SeekBar)findViewById(R.id.new_safezone_dialog_seekbar);
        // Max 10 equals the highest table key, so every position has an entry in all four tables.
        mSeekBar.setMax(10);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mSIdisplay.setText(mDistancesInKmText.get(progress));
                mImperialDisplay.setText(mDistancesInMilesText.get(progress));
                // The stored distance comes from the miles table, not the kilometre one; position
                // 6 stores 1 × 0.62137 = 0.62137.
                mDistance = mDistancesInMiles.get(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mTitle = (EditText)findViewById(R.id.new_safezone_dialog_title);
        mDescription = (EditText)findViewById(R.id.new_safezone_dialog_description);

        mSaveButton = (Button)findViewById(R.id.new_safezone_dialog_submit);
        mCancelButton = (Button)findViewById(R.id.new_safezone_dialog_cancel);

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogActivityNewSafezone.this.onBackPressed();
            }
        });

        // HashMap iteration order is unspecified, but names and ids are added in the same pass, so
        // spinner position i always maps to the id stored under i.
        HashMap<String, Model.Entities_incident> incidents = mApp.mIncidentManager.getAllIncidents();
        int i = 0;
        for(String incidentId : incidents.keySet()) {
            mIncidentNames.add(incidents.get(incidentId).label);
            mIndexToIncidentId.put(i, incidentId);
            i++;
        }

        mSpinner = (Spinner)findViewById(R.id.new_safezone_dialog_status_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, mIncidentNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(this);


        mSaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String newLabel = mTitle.getText().toString();

                // title check
                if (newLabel.equals("")) {
                    dataError(getString(R.string.safezone_requires_title));
                }
                else {
                    String newDescription = mDescription.getText().toString();
                    // The description is checked only after the title passes, so just one error
                    // dialog shows at a time.
                    if (newDescription.equals("")) {
                        dataError(getString(R.string.safezone_requires_description));
                    }

                    else {
                        Model.NewIncidentSafezone newSafezone = new Model.NewIncidentSafezone();
                        // The center is a two-element list with longitude first, then latitude.
                        newSafezone.center = new ArrayList<Double>();
                        newSafezone.center.add(mLatLng.longitude);
                        newSafezone.center.add(mLatLng.latitude);
                        newSafezone.label = newLabel;
                        newSafezone.description = newDescription;
                        // The radius is half the stored value; position 7 gives 1.86411 / 2 =
                        // 0.932055.
                        newSafezone.radius = mDistance/2f;

                        // Sent with whatever mSelectedIncidentId holds. The toast reports only
                        // that a create was attempted, and the dialog closes at once.
                        mApp.mApiClient.createSafezone(mSelectedIncidentId, newSafezone);
                        Toast.makeText(DialogActivityNewSafezone.this, getString(R.string.safezone_create_attempt), Toast.LENGTH_LONG).show();
                        DialogActivityNewSafezone.this.onBackPressed();
                    }
                }
            }
        });

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // An item was selected. You can retrieve the selected item using
        // parent.getItemAtPosition(pos)
        Timber.d("selected position is: " + position);
        // Turns the position into an incident id through the map built in onCreate.
        mSelectedIncidentId = mIndexToIncidentId.get(position);
    }

    /**
     * Sets mSelectedIndex only; mSelectedIncidentId keeps its last value.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Another interface callback
        mSelectedIndex = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering for sticky events delivers any waiting MessageNewSafezoneDialog, which
        // supplies the center point.
        mBus.registerSticky(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mBus.unregister(this);
    }

    /**
     * Non-cancelable alert whose button only dismisses it; the form keeps its input.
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

    private void setDisplay() {
        // The labels and mDistance are set directly as well as the progress, since setProgress(0)
        // on a bar already at 0 does not call onProgressChanged.
        mTitle.setText("");
        mDescription.setText("");
        mImperialDisplay.setText(mDistancesInMilesText.get(0));
        mSIdisplay.setText(mDistancesInKmText.get(0));
        mDistance = mDistancesInMiles.get(0);
        mSeekBar.setProgress(0);
    }


    public void onEventMainThread(MessageNewSafezoneDialog msg) {
        // Removed first, so a later onResume does not reset the form again from the same message.
        mBus.removeStickyEvent(msg);
        Timber.d("NEW SAFEZONE DIALOG");
        mLatLng = msg.mLatLng;
        setDisplay();
    }

    /**
     * Carries only the point the new safezone is centred on.
     */
    public static class MessageNewSafezoneDialog {
        public LatLng mLatLng;
        public MessageNewSafezoneDialog(LatLng latLng) {
            mLatLng = latLng;
        }
    }

}
