/*
 * Shows a calendar event in a dialog-styled activity and lets the user mark it protected with up
 * to two emergency contacts. The event arrives as a sticky MessageCalendarEventDialog. onResume
 * registers for sticky events, and onEventMainThread stores the event in mCalendarEvent, removes
 * the sticky message and calls setDisplay to fill the views. The protected checkbox toggles
 * mIsProtected and the contacts container through setCheckBoxVisibility. The save handler reads
 * mIsProtected to choose between ensureEventNotProtected and ensureEventProtected on the
 * application's calendar manager, so it depends on an event having been delivered first.
 */
package com.tallabex.arcangel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallabex.arcangel.arcangelapi.Model;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class DialogActivityCalendarEvent extends Activity {

    private ArcAngel mApp;
    /**
     * Registration is tied to onResume and onPause, so bus events reach this activity only while
     * it is in the foreground.
     */
    private EventBus mBus = EventBus.getDefault();

    /**
     * Set only by onEventMainThread; setDisplay and the save handler both read it without a null
     * check.
     */
    private Model.CalendarEvent mCalendarEvent;

    private TextView mTitle;
    private TextView mDescription;
    private Button mSaveButton;
    private Button mCancelButton;
    private TextView mBegin;
    private TextView mEnd;
    private CheckBox mProtectedCheckBox;
    private RelativeLayout mContactsContainer;
    private EditText mContact1Country;
    private EditText mContact2Country;
    private EditText mContact1Name;
    private EditText mContact2Name;
    private EditText mContact1Number;
    private EditText mContact2Number;
    private TextView mLocation;
    private TextView mAttendes;

    /**
     * Decides whether save protects or unprotects the event; it is set from the event in
     * setDisplay and from the checkbox in setCheckBoxVisibility.
     */
    private boolean mIsProtected = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_activity_calendar_event);

        mApp = (ArcAngel)getApplication();

        mTitle = (TextView) findViewById(R.id.calendar_event_dialog_title);
        mDescription = (TextView) findViewById(R.id.calendar_event_dialog_description);
        mSaveButton = (Button) findViewById(R.id.calendar_event_dialog_submit);
        mCancelButton = (Button) findViewById(R.id.calendar_event_dialog_cancel);
        mBegin = (TextView) findViewById(R.id.calendar_event_dialog_begin);
        mEnd = (TextView) findViewById(R.id.calendar_event_dialog_end);
        mProtectedCheckBox = (CheckBox) findViewById(R.id.calendar_event_dialog_protected);
        mContactsContainer = (RelativeLayout) findViewById(R.id.calendar_event_dialog_contacts_container);
        mContact1Country = (EditText) findViewById(R.id.calendar_event_dialog_ec1_cc);
        mContact2Country = (EditText) findViewById(R.id.calendar_event_dialog_ec2_cc);
        mContact1Name = (EditText) findViewById(R.id.calendar_event_dialog_ec1_name);
        mContact2Name = (EditText) findViewById(R.id.calendar_event_dialog_ec2_name);
        mContact1Number = (EditText) findViewById(R.id.calendar_event_dialog_ec1_phone);
        mContact2Number = (EditText) findViewById(R.id.calendar_event_dialog_ec2_phone);
        mLocation = (TextView) findViewById(R.id.calendar_event_dialog_location);
        mAttendes = (TextView) findViewById(R.id.calendar_event_dialog_attendees);

        // A CompoundButton toggles its checked state before calling the click listener, so
        // setCheckBoxVisibility sees the new state.
        mProtectedCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCheckBoxVisibility();
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("SAVE CLICKED");
                // When unchecked, only the event id is passed and no contact field is read or
                // validated.
                if (!mIsProtected) {
                    Timber.d("not checked: " + mCalendarEvent.fullEventId);
                    mApp.mCalendarManager.ensureEventNotProtected(mCalendarEvent.fullEventId);
                } else {
                    Timber.d("should be saving as protected");
                    Model.CalendarEmergencyContact contact1 = null;
                    Model.CalendarEmergencyContact contact2 = null;
                    mCalendarEvent.isProtected = true;

                    // Each contact slot is all-or-none: if any of its three fields is filled, all
                    // three must be. For example a name with an empty number and country shows the
                    // all-or-none error and returns, leaving the dialog open with nothing sent to
                    // the calendar manager.
                    if (!mContact1Number.getText().toString().equals("") ||
                        !mContact1Country.getText().toString().equals("") ||
                        !mContact1Name.getText().toString().equals("")) {

                        if (mContact1Country.getText().toString().equals("") ||
                            mContact1Name.getText().toString().equals("") ||
                            mContact1Number.getText().toString().equals("")) {
                            dataError(getString(R.string.calendar_contact_all_or_none));
                            return;
                        }

                        contact1 = new Model.CalendarEmergencyContact();
                        contact1.number = new Model.Parts.Phonenumber();
                        contact1.number.number = mContact1Number.getText().toString();
                        contact1.number.countryCode = mContact1Country.getText().toString();
                        contact1.name = mContact1Name.getText().toString();
                    }

                    // Slot 2 is checked only after slot 1 passes, so when both slots are
                    // incomplete only one error is shown.
                    if (!mContact2Number.getText().toString().equals("") ||
                            !mContact2Country.getText().toString().equals("") ||
                            !mContact2Name.getText().toString().equals("")) {

                        if (mContact2Country.getText().toString().equals("") ||
                                mContact2Name.getText().toString().equals("") ||
                                mContact2Number.getText().toString().equals("")) {
                            dataError(getString(R.string.calendar_contact_all_or_none));
                            return;
                        }
                        contact2 = new Model.CalendarEmergencyContact();
                        contact2.number = new Model.Parts.Phonenumber();
                        contact2.number.number = mContact2Number.getText().toString();
                        contact2.number.countryCode = mContact2Country.getText().toString();
                        contact2.name = mContact2Name.getText().toString();
                    }

                    // The contact list is replaced only when at least one slot is used. Otherwise
                    // the event's existing list is left as it was. The order is contact1 then
                    // contact2, so a lone contact 2 becomes index 0 and is shown in the first slot
                    // the next time setDisplay runs.
                    if (contact1 != null || contact2 != null) {

                        Timber.d("Found a contact");
                        mCalendarEvent.emergencyContacts = new ArrayList<>();
                        if (contact1 != null) {
                            mCalendarEvent.emergencyContacts.add(contact1);
                        }
                        if (contact2 != null) {
                            mCalendarEvent.emergencyContacts.add(contact2);
                        }
                    }

                    // Also called when both slots are empty, in which case the event keeps
                    // whatever contact list it already had.
                    mApp.mCalendarManager.ensureEventProtected(mCalendarEvent);
                }
                // Reached on both branches after the request to the calendar manager; validation
                // errors return earlier and skip both the close and the toast.
                onBackPressed();
                Toast.makeText(DialogActivityCalendarEvent.this, getString(R.string.calendar_save_event), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Keeps the contacts container and mIsProtected in step with the checkbox: checked shows the
     * contact fields, and unchecked hides them with GONE so they take no layout space.
     */
    private void setCheckBoxVisibility() {
        if (mProtectedCheckBox.isChecked()) {
            mContactsContainer.setVisibility(View.VISIBLE);
            mIsProtected = true;
        } else {
            mContactsContainer.setVisibility(View.GONE);
            mIsProtected = false;
        }
        Timber.d("IS PROTECTED: " + mIsProtected);

    }

    @Override
    public void onResume() {
        super.onResume();
        // registerSticky delivers the most recent sticky MessageCalendarEventDialog at once if one
        // is held, which is how the event reaches this activity after it starts.
        mBus.registerSticky(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerSticky in onResume, since EventBus rejects registering the same
        // subscriber twice.
        mBus.unregister(this);
    }

    /**
     * Shows a non-cancelable message whose only button dismisses it; the activity stays open so
     * the user can correct the fields.
     */
    private void dataError(String error) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(error)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.dialog_acknowledge), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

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

    /**
     * Fills every view from mCalendarEvent and picks one of three editing states: an active event
     * is shown read-only with save hidden, a protected one is editable with contacts visible, and
     * any other event starts with contacts hidden and unchecked.
     */
    private void setDisplay() {
        Timber.d(mCalendarEvent.title);
        mTitle.setText(mCalendarEvent.title);

        // A null or empty description leaves the view's layout text in place.
        if (mCalendarEvent.description != null && !mCalendarEvent.description.equals("")) {
            mDescription.setText(mCalendarEvent.description);
        }
        // All-day events show only the start, as a date with the all-day label, and a blank end;
        // timed events show both start and end with time of day.
        if (mCalendarEvent.allDay) {
            mBegin.setText(formatCalendarTime(mCalendarEvent.displayBegin(), true));
            mEnd.setText("");
        } else {
            mBegin.setText(formatCalendarTime(mCalendarEvent.displayBegin(), false));
            mEnd.setText(formatCalendarTime(mCalendarEvent.displayEnd(), false));
        }

        if (mCalendarEvent.isActive) {
            mContactsContainer.setVisibility(View.VISIBLE);
            mProtectedCheckBox.setChecked(true);
            mProtectedCheckBox.setEnabled(false);
            mSaveButton.setVisibility(View.GONE);
            mContact1Country.setEnabled(false);
            mContact1Number.setEnabled(false);
            mContact1Name.setEnabled(false);
            mContact2Country.setEnabled(false);
            mContact2Number.setEnabled(false);
            mContact2Name.setEnabled(false);
            // Keeps mIsProtected consistent with the checked box even though save cannot be
            // pressed in this state.
            mIsProtected = true;
        } else if (mCalendarEvent.isProtected) {
            mContactsContainer.setVisibility(View.VISIBLE);
            mProtectedCheckBox.setChecked(true);
            mIsProtected = true;
        } else {
            mContactsContainer.setVisibility(View.GONE);
            mProtectedCheckBox.setChecked(false);
            mIsProtected = false;
        }

        // The first two list entries fill slots 1 and 2; an entry with any null field leaves its
        // slot as it was, and entries past the second are not shown.
        if (mCalendarEvent.emergencyContacts != null) {
            if (mCalendarEvent.emergencyContacts.size() > 0) {
                Model.CalendarEmergencyContact contact = mCalendarEvent.emergencyContacts.get(0);
                if (contact.name != null && contact.number != null && contact.number.countryCode != null && contact.number.number != null) {
                    mContact1Country.setText(contact.number.countryCode);
                    mContact1Name.setText(contact.name);
                    mContact1Number.setText(contact.number.number);
                }
                if (mCalendarEvent.emergencyContacts.size() > 1) {
                    Model.CalendarEmergencyContact contact2 = mCalendarEvent.emergencyContacts.get(1);
                    if (contact2.name != null && contact2.number != null && contact2.number.countryCode != null && contact2.number.number != null) {
                        mContact2Country.setText(contact2.number.countryCode);
                        mContact2Name.setText(contact2.name);
                        mContact2Number.setText(contact2.number.number);
                    }
                }
            }
        }

        if (mCalendarEvent.eventLocation != null) {
            if (!mCalendarEvent.eventLocation.equals("")) mLocation.setText(mCalendarEvent.eventLocation);
        }

        // Each attendee with a name or an email becomes one line of name, email and a status word,
        // separated by spaces; one with neither is skipped. For example a name, a null email and
        // an accepted status give the name followed by the yes string. trim drops the last
        // newline.
        if (mCalendarEvent.attendees != null) {
            String attendeeText = "";
            for (Model.CalendarEventAttendee attendee : mCalendarEvent.attendees) {
                boolean valid = false;
                if (attendee.name != null) {
                    attendeeText += attendee.name + " ";
                    valid = true;
                }
                if (attendee.email != null) {
                    attendeeText += attendee.email + " ";
                    valid = true;
                }
                if (valid) {
                    attendeeText += statusLookup(attendee.status) + "\n";
                }
            }
            // one attendee a line
            mAttendes.setText(attendeeText.trim());
        }

    }

    /**
     * Runs on the main thread. Removing the sticky message stops a later resume from delivering it
     * again, while the event stays in mCalendarEvent.
     */
    public void onEventMainThread(MessageCalendarEventDialog msg) {
        Timber.d("CALENDAR DIALOG" + msg.mEvent);
        mCalendarEvent = msg.mEvent;
        mBus.removeStickyEvent(msg);
        setDisplay();
    }

    /**
     * Read as a sticky event, so it is received even if it is posted before this activity
     * registers.
     */
    public static class MessageCalendarEventDialog {
        public Model.CalendarEvent mEvent;
        public MessageCalendarEventDialog(Model.CalendarEvent event) {
            Timber.d("setter: " + event);
            mEvent = event;
        }
    }

    /**
     * allDay selects a date-only pattern prefixed with the all-day string; otherwise the pattern
     * is a 12-hour clock with seconds and an AM/PM marker. Both use the default locale.
     */
    private String formatCalendarTime(Date date, boolean allDay) {
        SimpleDateFormat sdf;
        String s;

        if (allDay) {
            sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            s = getString(R.string.english_all_day) + " " + sdf.format(date);
        } else {
            sdf = new SimpleDateFormat("yyyy-MM-dd h:mm:ss a", Locale.getDefault());
            s = sdf.format(date);
        }

        return s;
    }

    /**
     * Maps CalendarContract attendee statuses to display words: NONE reads as maybe and DECLINED
     * as cancelled, and other values such as TENTATIVE or INVITED fall to unknown.
     */
    private String statusLookup(int status) {
        String string;
        switch(status) {
            case CalendarContract.Attendees.ATTENDEE_STATUS_NONE:
                string = getString(R.string.english_maybe);
                break;
            case CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED:
                string = getString(R.string.english_yes);
                break;
            case CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED:
                string = getString(R.string.english_cancelled);
                break;
            default:
                string = getString(R.string.english_unknown);
                break;
        }
        return string;
    }
}
