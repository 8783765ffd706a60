/*
 * Lets the user raise an incident for one perimeter from a dialog-styled screen. The perimeter
 * arrives as a sticky MessagePerimeterDialog once the activity registers on the bus in onResume.
 * The handler stores the perimeter and the go-to-map flag, builds the view with setDisplay, then
 * removes the sticky event. The spinner only sets the full-stack flag. The four icons prefill
 * title and description, and submit sends a PerimeterActiviation through the app's API client,
 * posts sticky messages for the main screen and closes.
 */
package com.tallabex.arcangel;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.tallabex.arcangel.apputil.IncidentManager;
import com.tallabex.arcangel.arcangelapi.Model;

import de.greenrobot.event.EventBus;

import java.util.Locale;

import timber.log.Timber;

public class DialogActivityPerimeter extends Activity implements AdapterView.OnItemSelectedListener {
    /**
     * Default bus shared with the screens that post MessagePerimeterDialog and receive the
     * messages posted on submit.
     */
    private EventBus mBus = EventBus.getDefault();
    private Spinner mSpinner;
    private RelativeLayout mSpinnerContainer;
    /**
     * Stays null until onEventMainThread runs; setDisplay and the submit handler dereference it,
     * so they only work after the message has arrived.
     */
    private Model.Entities_perimeter mPerimeter = null;
    private ArcAngel mApp;
    /**
     * Copied from the message; picks which branch the submit handler takes.
     */
    private boolean mGotoMap = false;
    /**
     * Sent as details.fullStack; true whenever the spinner reports any position other than 0.
     */
    private boolean mFullStack = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_activity_perimeter);
        mApp = (ArcAngel) getApplication();

        mSpinner = (Spinner)findViewById(R.id.perimeter_dialog_scope_spinner);
        mSpinnerContainer = (RelativeLayout) findViewById(R.id.perimeter_dialog_full_stack_wrapper);
        // Spinner entries come from perimeter_scope_array, and the item at position 0 is the one
        // that means not full stack.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.perimeter_scope_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        Timber.d("selected position is: " + position);
        // For example, position 0 sets false and positions 1 or 2 set true.
        if (position == 0) {
            mFullStack = false;
        } else {
            mFullStack = true;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // With no selection the incident falls back to the non-full-stack scope.
        mFullStack = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sticky registration hands over any MessagePerimeterDialog posted before the activity
        // started, which is how the dialog gets its perimeter.
        mBus.registerSticky(this);
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume, so a paused dialog gets no events; the next
        // resume registers again.
        mBus.unregister(this);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reports the menu as shown without adding any items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action; any other id goes to the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setDisplay() {
        // Without a stack parent the scope wrapper is hidden, and mFullStack keeps whatever value
        // the spinner last reported.
        if (mPerimeter.stackParentId == null) {
            mSpinnerContainer.setVisibility(View.GONE);
        } else {
            // Resets the scope to the non-full-stack item each time the display is built.
            mSpinner.setSelection(0);
        }
        // Set up the dialog display
        // Label
        ((TextView)findViewById(R.id.perimeter_activate_label)).setText(mPerimeter.label);
        // Click handlers for picker
        ((ImageView)findViewById(R.id.perimeter_dialog_emergency)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEmergency();
            }
        });

        ((ImageView)findViewById(R.id.perimeter_dialog_fire)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFire();
            }
        });

        ((ImageView)findViewById(R.id.perimeter_dialog_police)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPolice();
            }
        });

        ((ImageView)findViewById(R.id.perimeter_dialog_medical)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMedical();
            }
        });

        ((Button)findViewById(R.id.perimeter_dialog_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog through normal back handling and sends nothing.
                onBackPressed();
            }
        });

        ((Button)findViewById(R.id.perimeter_dialog_submit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are read from the views at tap time, so edits made after choosing a
                // preset icon are what get sent.
                Model.PerimeterActiviation details = new Model.PerimeterActiviation();
                details.fullStack = mFullStack;
                details.installationId = mApp.mState.getDeviceId();
                // The title view is the editable field filled by setTitle; the perimeter's own
                // label is only shown in perimeter_activate_label.
                details.label = ((TextView)findViewById(R.id.perimeter_dialog_title)).getText().toString();
                if (details.label == null || details.label.equals("")) {
                    details.label = getString(R.string.unspecified_incident);
                }
                details.description = ((TextView)findViewById(R.id.perimeter_dialog_description)).getText().toString();

                // If the description is empty, it is rebuilt with the same format string and
                // arguments as setDefaultDescription: the username and the current time, in a
                // 12-hour pattern with an AM/PM marker.
                if (details.description == null || details.description.equals("")) {
                    Locale locale = Locale.getDefault();
                    String incidentDescription = mApp.getApplicationContext().getString(R.string.secondary_incident_description);
                    details.description = String.format(locale, incidentDescription,
                            mApp.mProfileManager.getUsername(),
                            ArcAngel.formattedCurrentDateTime("yyyy-MM-dd h:mm:ss a"));
                }
                // Uses the perimeter's organization and id; the dialog closes right after this
                // call in both branches below.
                mApp.mApiClient.triggerIncidentFromPerimeter(mPerimeter.organizationId, mPerimeter.id, details);

                if (mGotoMap) {
                    // The zoom and the navigation are posted sticky so the main screen, paused
                    // under this dialog, and its map fragment still get them when they register.
                    mBus.postSticky(new IncidentManager.MessageZoom(mPerimeter.finalGeoHash));
                    mBus.postSticky(new ActivityMain.MessageNavigateToFragment("map", null));
                    onBackPressed();
                } else {
                    // Both branches close the dialog; this one also hides the drawers.
                    mBus.postSticky(new ActivityMain.MessageHideTopAndBottomDrawers());
                    onBackPressed();
                }

            }
        });
        // Prefills the description before any icon is tapped, so submit normally sends the
        // generated text.
        setDefaultDescription();

    }

    /**
     * Because it takes a String, calls with a String pick this overload over
     * Activity.setTitle(CharSequence), so it writes the title field and not the window title.
     */
    private void setTitle(String newTitle) {
        ((EditText)findViewById(R.id.perimeter_dialog_title)).setText(newTitle);
    }

    private void setDescription(String newDescription) {
        ((EditText)findViewById(R.id.perimeter_dialog_description)).setText(newDescription);
    }

    /**
     * Each preset writes its own title and regenerates the description, which also refreshes the
     * timestamp.
     */
    private void setMedical() {
        setTitle(getString(R.string.medical_request));
        setDefaultDescription();
    }

    private void setPolice() {
        setTitle(getString(R.string.police_request));
        setDefaultDescription();
    }

    private void setFire() {
        setTitle(getString(R.string.fire_request));
        setDefaultDescription();
    }

    private void setEmergency() {
        setTitle(getString(R.string.major_emergency));
        setDefaultDescription();
    }

    /**
     * The format string gets two arguments in order: the profile username and the current time.
     */
    private void setDefaultDescription() {
        Locale locale = Locale.getDefault();
        String incidentDescription = mApp.getApplicationContext().getString(R.string.secondary_incident_description);

        setDescription(String.format(locale, incidentDescription,
                mApp.mProfileManager.getUsername(),
                ArcAngel.formattedCurrentDateTime("yyyy-MM-dd h:mm:ss a")));
    }

    /**
     * Posted sticky by the opener before the activity starts; the one-argument constructor means
     * no map navigation after submit.
     */
    public static class MessagePerimeterDialog {
        public Model.Entities_perimeter mPerimeter;
        public boolean mGoToMap = false;
        public MessagePerimeterDialog(Model.Entities_perimeter perimeter) {
            mPerimeter = perimeter;
            mGoToMap = false;
        }

        public MessagePerimeterDialog(Model.Entities_perimeter perimeter, boolean goToMap) {
            mPerimeter = perimeter;
            mGoToMap = goToMap;
        }
    }

    /**
     * Removing the sticky event after use stops a later onResume from delivering it again, which
     * would rebuild the display and reset the spinner and description.
     */
    public void onEventMainThread(MessagePerimeterDialog msg) {
        mPerimeter = msg.mPerimeter;
        mGotoMap = msg.mGoToMap;
        setDisplay();
        mBus.removeStickyEvent(msg);
    }
}
