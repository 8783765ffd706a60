/*
 * Shows a profile form and saves it. onCreateView copies the application's cached profile
 * attributes into the form fields. When a save message arrives on the event bus, a new attribute
 * object is built from those fields and passed to the profile manager for upload. The fragment is
 * registered on the default EventBus only between onResume and onPause, so save and
 * upload-complete messages are handled only while it is in the foreground. The camera button has
 * the photo written to a timestamped file, and a successful capture posts that path as a sticky
 * message and opens the crop activity. The date of birth lives in a shared Calendar that the date
 * picker edits and writes back into the attributes.
 */
package com.tallabex.arcangel;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.tallabex.arcangel.arcangelapi.Client;
import com.tallabex.arcangel.arcangelapi.Model;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Shows and edits the user's profile.
 * Use the {@link FragmentProfile#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentProfile extends Fragment {
  public static final String FRAGMENT_TAG = "profile";

  private static final String ARG_PARAM1 = "param1";
  private static final String ARG_PARAM2 = "param2";

  private EventBus mBus = EventBus.getDefault();
  /**
   * Starts at the current moment and is never seeded from the stored birth date, so the first
   * picker opens on today even when a date is already shown.
   */
  private Calendar mCalendar = Calendar.getInstance();
  private String mParam1;
  private String mParam2;

  private ImageButton mCameraButton;
  private ImageButton mQRButton;

  private ImageView mProfileImage;
  private EditText mNameField;
  private TextView mEmailField;
  private EditText mPhoneCountryField;
  private EditText mPhoneField;
  private EditText mDoBField;
  private TextView mCompanyField;
  private EditText mAddressField;
  private AutoCompleteTextView mCountryField;
  private EditText mEC1PhoneCountryField;
  private EditText mEC1PhoneField;
  private EditText mEC2PhoneCountryField;
  private EditText mEC2PhoneField;
  private EditText mMedicalField;
  private TextView mProfileMembership;

  private View mRootView;

  private Uri mFileUri;
  /**
   * Full path of the file most recently handed to the camera; written by getOutputMediaFile, kept
   * across recreation through the instance state, and passed to the crop screen.
   */
  private String imageFileName;
  static final int REQUEST_IMAGE_CAPTURE = 1;

  private OnFragmentInteractionListener mListener;

  /**
   * At first the same object the profile manager caches, which setBirthDate changes in place; a
   * save replaces it with a newly built object.
   */
  private Model.ProfileAttributes mProfileAttributes;
  private ArcAngel mApp;

  /**
   * Use this factory method to create a new instance of
   * this fragment using the provided parameters.
   *
   * @param param1 Parameter 1.
   * @param param2 Parameter 2.
   * @return A new instance of fragment FragmentProfile.
   */
  public static FragmentProfile newInstance(String param1, String param2) {
    // The parameters go into the arguments bundle so they survive when the framework recreates the
    // fragment through the no-argument constructor.
    FragmentProfile fragment = new FragmentProfile();
    Bundle args = new Bundle();
    args.putString(ARG_PARAM1, param1);
    args.putString(ARG_PARAM2, param2);
    fragment.setArguments(args);
    return fragment;
  }

  public FragmentProfile() {
    // Required empty public constructor
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Timber.d("Profile Fragment onCreate");
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      mParam1 = getArguments().getString(ARG_PARAM1);
      mParam2 = getArguments().getString(ARG_PARAM2);
    }
    // The camera may outlive this fragment's activity; the photo's file name comes back with it.
    if (savedInstanceState != null) {
      imageFileName = savedInstanceState.getString("imageFileName");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The key must match the one read back in onCreate.
    outState.putString("imageFileName", imageFileName);
  }

  /**
   * Carries no data; posting an instance on the bus is what triggers the save handler below.
   */
  public static class MessageProfileSaveButtonPressed {

  }

  /**
   * monthOfYear is zero-based like Calendar.MONTH, so it is copied unchanged: picking 3 March 1990
   * arrives as (1990, 2, 3).
   */
  DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
      mCalendar.set(Calendar.YEAR, year);
      mCalendar.set(Calendar.MONTH, monthOfYear);
      mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
      setBirthDate();
    }
  };

  private void launchDatePicker() {
    // Opens on the Calendar's current fields, so after one pick, reopening shows the last chosen
    // date.
    DatePickerDialog dialog = new DatePickerDialog(
        getActivity(),
        mDateSetListener,
        mCalendar.get(Calendar.YEAR),
        mCalendar.get(Calendar.MONTH),
        mCalendar.get(Calendar.DAY_OF_MONTH)
    );
    dialog.show();
  }

  public void setBirthDate() {
    // Locale.US keeps the digits ASCII; the 3 March 1990 example displays as "1990-03-03".
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    mDoBField.setText(formatter.format(mCalendar.getTime()));

    // The save handler copies dob from this object, so this assignment is the only way a picked
    // date reaches the upload. The time of day is whatever the Calendar held when it was created.
    mProfileAttributes.dob = mCalendar.getTime();
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    mRootView = inflater.inflate(R.layout.fragment_profile, container, false);

    mCameraButton  = (ImageButton) mRootView.findViewById(R.id.layout_profile_camera);
    mQRButton  = (ImageButton) mRootView.findViewById(R.id.layout_profile_qr);
    mProfileImage = (ImageView) mRootView.findViewById(R.id.layout_profile_picture);
    mNameField = (EditText) mRootView.findViewById(R.id.layout_profile_name);
    mEmailField = (TextView) mRootView.findViewById(R.id.layout_profile_email);
    mPhoneCountryField = (EditText) mRootView.findViewById(R.id.profile_phone_country_code);
    mPhoneField = (EditText) mRootView.findViewById(R.id.profile_phone);
    mDoBField = (EditText) mRootView.findViewById(R.id.layout_profile_dob);
    mCompanyField = (TextView) mRootView.findViewById(R.id.profile_company);
    mAddressField = (EditText) mRootView.findViewById(R.id.layout_profile_address);
    mCountryField = (AutoCompleteTextView) mRootView.findViewById(R.id.layout_profile_country);
    mEC1PhoneCountryField = (EditText) mRootView.findViewById(R.id.profile_emergency_contact_1_country);
    mEC1PhoneField = (EditText) mRootView.findViewById(R.id.profile_emergency_contact_1_phone);
    mEC2PhoneCountryField = (EditText) mRootView.findViewById(R.id.profile_emergency_contact_2_country);
    mEC2PhoneField = (EditText) mRootView.findViewById(R.id.profile_emergency_contact_2_phone);
    mMedicalField = (EditText) mRootView.findViewById(R.id.layout_profile_medical);
    mProfileMembership = (TextView) mRootView.findViewById(R.id.layout_profile_membership);

    ProgressBar pb = (ProgressBar) mRootView.findViewById(R.id.activity_profile_progress);
    // Stays hidden until setImageFromProfile starts a download.
    pb.setVisibility(View.INVISIBLE);

    mApp = ((ArcAngel) getActivity().getApplication());

    // Fields of this object, including emergencyContacts, are read directly below, so the cache
    // must hold an object before this view is built.
    mProfileAttributes = mApp.mProfileManager.getCachedProfileAttributes();

    if (mApp.mProfileManager.getProUserStatus()) {
      mProfileMembership.setText(getString(R.string.profile_membership_pro));
    } else {
      mProfileMembership.setText(getString(R.string.profile_membership_basic));
    }

    mCameraButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // A null result means no app can take a picture, and the click then does nothing.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {

          // create a file to save the image
          mFileUri = getOutputMediaFileUri();

          // With EXTRA_OUTPUT set, the camera writes the full image to this file instead of
          // returning it in the result intent, which is why onActivityResult uses imageFileName
          // and ignores data.
          takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mFileUri);

          startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
      }
    });

    mQRButton.setVisibility(View.INVISIBLE);
    mQRButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

      }
    });

    // A tap on an unfocused EditText only gives it focus, so the focus listener opens the picker
    // on the first tap and the click listener handles later taps.
    mDoBField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
          launchDatePicker();
        }
      }
    });

    mDoBField.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        launchDatePicker();
      }
    });

    if (mProfileAttributes.dob != null) {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
      mDoBField.setText(sdf.format(mProfileAttributes.dob));
    }

    mNameField.setText(safeString(mProfileAttributes.name));

    // An empty stored email falls back to the Google account name, which a save then stores as the
    // email.
    if (mProfileAttributes.email == null || mProfileAttributes.email.equals("")) {
      mEmailField.setText(safeString(mApp.mProfileManager.getGoogleAccountName()));
    } else {
      mEmailField.setText(safeString(mProfileAttributes.email));
    }

    if (mProfileAttributes.phone != null) {

      mPhoneCountryField.setText(safeString(mProfileAttributes.phone.countryCode));
      mPhoneField.setText(safeString(mProfileAttributes.phone.number));

    } else {
      mPhoneField.setText("");
      // With no stored phone, the country code defaults to "1" and the number is left blank.
      mPhoneCountryField.setText("1");
    }

    mCompanyField.setText(mApp.mOrganizationManager.organizationsAsString(mApp.mProfileManager.getOrganizations()));

    mAddressField.setText(safeString(mProfileAttributes.address));
    mCountryField.setText(safeString(mProfileAttributes.country));

    // Only the first two stored contacts are shown. Because the save rebuilds the list from these
    // two rows, any further contacts are dropped on the next save.
    if (mProfileAttributes.emergencyContacts.size() == 0 ) {
      mEC1PhoneCountryField.setText("1");
      mEC1PhoneField.setText("");
      mEC2PhoneCountryField.setText("1");
      mEC2PhoneField.setText("");

    } else if (mProfileAttributes.emergencyContacts.size() == 1 ) {
      mEC1PhoneCountryField.setText(safeString(mProfileAttributes.emergencyContacts.get(0).countryCode));
      mEC1PhoneField.setText(safeString(mProfileAttributes.emergencyContacts.get(0).number));
      mEC2PhoneCountryField.setText("1");
      mEC2PhoneField.setText("");

    } else {
      mEC1PhoneCountryField.setText(safeString(mProfileAttributes.emergencyContacts.get(0).countryCode));
      mEC1PhoneField.setText(safeString(mProfileAttributes.emergencyContacts.get(0).number));
      mEC2PhoneCountryField.setText(safeString(mProfileAttributes.emergencyContacts.get(1).countryCode));
      mEC2PhoneField.setText(safeString(mProfileAttributes.emergencyContacts.get(1).number));
    }

    mMedicalField.setText(safeString(mProfileAttributes.medical));

    // Prevents soft keyboard popup on load
    mProfileMembership.requestFocus();

    return mRootView;
  }


  @Override
  public void onResume() {
    super.onResume();
    mBus.register(this);
    // Records in the shared app state that the profile screen has been opened.
    mApp.mState.setProfileViewedStatus(true);

    // Only a non-empty photo field triggers a load, but the URL that is loaded comes from the
    // profile manager, not from this field.
    if (mProfileAttributes.photo != null && !mProfileAttributes.photo.equals("")) {
      setImageFromProfile();
    }
  }

  @Override
  public void onPause() {
    mBus.unregister(this);
    super.onPause();
  }

  private String safeString (String x) {
    return (x == null) ? "" : x;
  }

  /**
   * Builds a new object rather than editing the cached one. Any attribute not assigned here keeps
   * the model's default, for example phone when either phone field is empty.
   */
  public void onEventMainThread(MessageProfileSaveButtonPressed msg) {

    Timber.d("Got SAVE!!!");

    Model.ProfileAttributes updated = new Model.ProfileAttributes();

    updated.name = mNameField.getText().toString();
    // The photo is no field here: keep the one the profile holds (set by the last upload).
    updated.photo = mApp.mProfileManager.getProfileImageUrl();

    if (updated.dob == null) {
      updated.dob = new Date();
    }

    updated.dob = mProfileAttributes.dob;
    updated.email = mEmailField.getText().toString();

    updated.address = mAddressField.getText().toString();

    updated.country = mCountryField.getText().toString();
    // Both parts are required: the default country code "1" with an empty number yields no phone.
    if (!mPhoneCountryField.getText().toString().equals("") && !mPhoneField.getText().toString().equals("")) {
      Model.Parts.Phonenumber phone = new Model.Parts.Phonenumber();
      phone.countryCode = mPhoneCountryField.getText().toString();
      phone.number = mPhoneField.getText().toString();

      updated.phone = phone;
    }

    Model.Parts.Phonenumber firstContact = null, secondContact = null;

    // The same both-parts rule applies to each emergency contact row.
    if (!mEC1PhoneCountryField.getText().toString().equals("") && !mEC1PhoneField.getText().toString().equals("")) {
      firstContact = new Model.Parts.Phonenumber();
      firstContact.countryCode = mEC1PhoneCountryField.getText().toString();
      firstContact.number = mEC1PhoneField.getText().toString();
    }

    if (!mEC2PhoneCountryField.getText().toString().equals("") && !mEC2PhoneField.getText().toString().equals("")) {
      secondContact = new Model.Parts.Phonenumber();
      secondContact.countryCode = mEC2PhoneCountryField.getText().toString();
      secondContact.number = mEC2PhoneField.getText().toString();
    }

    // The list is built only when at least one row is complete. If only the second row is filled,
    // it becomes entry 0 and shows in the first row on the next load.
    if ((firstContact != null) || (secondContact != null)) {
      updated.emergencyContacts = new ArrayList<Model.Parts.Phonenumber>();
      if (firstContact != null) {
        updated.emergencyContacts.add(firstContact);
      }

      if (secondContact != null) {
        updated.emergencyContacts.add(secondContact);
      }
    }

    updated.medical = mMedicalField.getText().toString();

    // Saves the organization text shown on screen, which the user cannot edit.
    updated.company = mCompanyField.getText().toString();

    mProfileAttributes = updated;

    // The upload's completion message reaches this fragment's handler for
    // Client.MessageApiUploadProfileAttributes, which reloads the picture.
    mApp.mProfileManager.setAndUploadProfileAttributes(mProfileAttributes);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }

  private File getOutputMediaFile(){
    File mediaStorageDir = new File(mApp.mStorageDirName);

    // Create a media file name
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

    // Setting the field here, as a side effect, is what lets onActivityResult find the file after
    // the camera returns.
    imageFileName = mediaStorageDir.getPath() + File.separator + "IMG_"
        + timeStamp + ".jpg";

    File mediaFile = new File(imageFileName);
    return mediaFile;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled or failed captures are ignored, and the file path stays unused.
    if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
      // Posted as sticky so the crop activity, which registers only after it starts, still
      // receives the path together with the snowflake value.
      mBus.postSticky(new ActivityCrop.MessageImageToCrop(imageFileName, mApp.snowflake()));
      getActivity().startActivity(new Intent(getActivity(), ActivityCrop.class));
    }
  }

  public interface OnFragmentInteractionListener {
    public void onFragmentInteraction(Uri uri);
  }

  /**
   * Wraps the generated path as a file Uri for the camera intent.
   */
  private Uri getOutputMediaFileUri(){
    return Uri.fromFile(getOutputMediaFile());
  }

  void setImageFromProfile() {
    Timber.d("SET IMAGE FROM PROFILE");

    // The image view is found through the activity's view tree rather than mRootView, so this
    // needs the fragment to be attached and its view in place.
    ImageView view = (ImageView) getActivity().findViewById(R.id.layout_profile_picture);

    String profileImageUrl = mApp.mProfileManager.getProfileImageUrl();
    if (profileImageUrl == null) {
      Timber.w("PROFILE IMAGE URL NULL");
    } else {
      ProgressBar pb = (ProgressBar) mRootView.findViewById(R.id.activity_profile_progress);
      pb.setVisibility(View.VISIBLE);
      // The placeholder shows while loading and stays if the load fails. The callback runs on both
      // success and failure (e is set on failure), so the progress bar is hidden either way.
      Ion.with(view)
          .placeholder(R.drawable.contactd)
          .error(R.drawable.contactd)
          .load(mApp.mProfileManager.getProfileImageUrl())
          .setCallback(new FutureCallback<ImageView>() {
            @Override
            public void onCompleted(Exception e, ImageView result) {
              ProgressBar pb = (ProgressBar) mRootView.findViewById(R.id.activity_profile_progress);
              pb.setVisibility(View.INVISIBLE);
            }
          });
    }
  }

  /**
   * Reloads the picture once an upload of the profile attributes completes, so a newly uploaded
   * photo appears.
   */
  public void onEventMainThread(Client.MessageApiUploadProfileAttributes msg) {
    setImageFromProfile();
  }
}
