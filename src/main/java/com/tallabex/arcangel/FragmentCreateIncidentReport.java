package com.tallabex.arcangel;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tallabex.arcangel.apputil.ToolbarManager;
import com.tallabex.arcangel.arcangelapi.Model;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Form for writing an incident report with a text body and at most one photo or video attachment.
 * An empty file name means nothing was captured for that kind.
 */
public class FragmentCreateIncidentReport extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mPhotoFileName = "";
    private String mVideoFileName = "";
    /**
     * Decides which file is sent when both a photo and a video name are set, because only one
     * attachment goes with each report.
     */
    private boolean mPhotoMostRecent = false;
    public static final String FRAGMENT_TAG = "create_incident_report";

    Button mCameraButton;
    Button mVideoButton;
    Uri mPhotoUri;
    Uri mVideoUri;
    EditText mMessageText;
    TextView mAttachmentList;

    /**
     * Request codes let onActivityResult tell a photo result from a video result.
     */
    static final int REQUEST_REPORT_IMAGE_CAPTURE = 2;
    static final int REQUEST_REPORT_VIDEO_CAPTURE = 3;

    private ArcAngel mApp;

    private String mParam1;
    private String mParam2;
    private View mRootView;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentCreateIncidentReport.
     */
    public static FragmentCreateIncidentReport newInstance(String param1, String param2) {
        // Parameters go into the argument bundle so the framework can restore them along with the
        // fragment.
        FragmentCreateIncidentReport fragment = new FragmentCreateIncidentReport();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentCreateIncidentReport() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    private Uri getOutputPhotoFileUri() {
        return Uri.fromFile(getOutputPhotoFile());
    }

    private File getOutputPhotoFile() {

        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(mApp.mStorageDirName);

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // The name is recorded when the capture intent is built, before the result is known; a
        // cancelled capture resets it in onActivityResult. The timestamp has one-second
        // resolution, e.g. "<dir>/IMG_yyyyMMdd_HHmmss.jpg", so two captures in the same second
        // share a path.
        mPhotoFileName = mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg";

        File mediaFile = new File(mPhotoFileName);
        return mediaFile;
    }

    private File getOutputVideoFile() {

        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(mApp.mVideoStorageDirName);

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // Same rule as the photo name: it is set before the capture result arrives, reset if the
        // capture is cancelled, and has one-second resolution.
        mVideoFileName = mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4";

        File mediaFile = new File(mVideoFileName);
        return mediaFile;
    }

    private Uri getOutputVideoFileUri() {
        return Uri.fromFile(getOutputVideoFile());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A fresh view starts with no attachment, even if the fragment instance is reused.
        mVideoFileName = "";
        mPhotoFileName = "";
        // The file-name builders and the send path read mApp, so none of them can run before this
        // assignment.
        mApp = (ArcAngel) getActivity().getApplication();

        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_create_incident_report, container, false);
        mCameraButton = (Button) mRootView.findViewById(R.id.report_button_photo);
        mVideoButton = (Button) mRootView.findViewById(R.id.report_button_video);
        mMessageText = (EditText) mRootView.findViewById(R.id.incident_report_body);
        mAttachmentList = (TextView) mRootView.findViewById(R.id.incident_attachments_body);

        mCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // create Intent to take a picture and return control to the calling application
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // Building the URI also records mPhotoFileName. If no camera app resolves, no
                    // name is recorded and the click does nothing.
                    mPhotoUri = getOutputPhotoFileUri(); // create a file to save the image
                    // With EXTRA_OUTPUT the camera writes to this file and the returned Intent may
                    // carry no data. That is why onActivityResult reads only the stored name.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri); // set the image file name

                    // start the image capture Intent
                    startActivityForResult(takePictureIntent, REQUEST_REPORT_IMAGE_CAPTURE);
                }
            }
        });

        mVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // create Intent to record a video and return control to the calling application
                Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                // Ensure that there's a camera activity to handle the intent
                if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // Building the URI also records mVideoFileName, and only when a handler was
                    // found.
                    mVideoUri = getOutputVideoFileUri(); // create a file to save the video
                    takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mVideoUri); // set the video file name

                    // start the video capture Intent
                    startActivityForResult(takeVideoIntent, REQUEST_REPORT_VIDEO_CAPTURE);
                }
            }
        });


        return mRootView;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Timber.d("Incident Report onActivityResult");
        // Only RESULT_OK changes the display. A cancelled capture wrote no file, so it leaves the
        // earlier text as it was and puts its kind's name back to the shown capture if that is of
        // its kind, else to none.
        if (requestCode == REQUEST_REPORT_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // Only the latest capture is shown, but the other kind's name stays set and may still
            // matter at send time.
            mAttachmentList.setText(mPhotoFileName);
            mPhotoMostRecent = true;
            Timber.d("photo");
        } else if (requestCode == REQUEST_REPORT_VIDEO_CAPTURE && resultCode == Activity.RESULT_OK) {
            mAttachmentList.setText(mVideoFileName);
            mPhotoMostRecent = false;
            Timber.d("video");
        } else if (requestCode == REQUEST_REPORT_IMAGE_CAPTURE) {
            mPhotoFileName = mPhotoMostRecent ? mAttachmentList.getText().toString() : "";
        } else if (requestCode == REQUEST_REPORT_VIDEO_CAPTURE) {
            mVideoFileName = mPhotoMostRecent ? "" : mAttachmentList.getText().toString();
        } else {
            Timber.d("wtf");
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only menu item id 6 is handled here. Every other item, and this one after handling,
        // falls through to super.
        if(menuItem.getItemId()==ToolbarManager.ACTION_SAVE_INCIDENT_UPDATE){
            String messageText = mMessageText.getText().toString();
            // With no text and no recorded capture there is nothing to send. Returning true
            // consumes the item and keeps the form open.
            if(messageText.equals("") && mPhotoFileName.equals("") && mVideoFileName.equals("")){
                //display toast
                Toast toast = Toast.makeText(getActivity(), getString(R.string.report_no_data), Toast.LENGTH_LONG);
                toast.show();
                return true;
            }

            String attachmentName = null;
            String attachmentSuffix = null;
            String contentType = null;
            // With both kinds recorded, the most recently completed capture wins and the other is
            // not uploaded.
            if(!mPhotoFileName.equals("") && !mVideoFileName.equals("")){
                if(mPhotoMostRecent) {
                    attachmentName = mPhotoFileName;
                    attachmentSuffix = "jpg";
                    contentType = "image/jpeg";
                }
                else {
                    attachmentName = mVideoFileName;
                    attachmentSuffix = "mp4";
                    contentType = "video/mp4";
                }
            }
            else if(!mPhotoFileName.equals("")) {
                attachmentName = mPhotoFileName;
                attachmentSuffix = "jpg";
                contentType = "image/jpeg";
            }
            else if(!mVideoFileName.equals("")){
                attachmentName = mVideoFileName;
                attachmentSuffix = "mp4";
                contentType = "video/mp4";
            }

            Model.Parts.EventUpdate incompleteUpdate = new Model.Parts.EventUpdate();
            // Reports from this form are always sent as non-public.
            incompleteUpdate.isPublic = false;
            if(messageText.equals(""))
                incompleteUpdate.description = getString(R.string.default_incident_update_description);
            else
                incompleteUpdate.description = messageText;
            // getCurrentLocation() must return a non-null location here, or this line throws.
            incompleteUpdate.geometry.setCoordinatesAsLatLng(mApp.mServiceLocation.getCurrentLocation().getLatitude(), mApp.mServiceLocation.getCurrentLocation().getLongitude());
            String incidentId = mApp.mIncidentManager.getPrimaryIncidentId();
            // Without a primary incident nothing is uploaded: the user is told so and the form
            // stays open with what was written.
            if(incidentId!=null) {
                if(attachmentName!=null) {
                    mApp.mApiClient.uploadIncidentReportWithAttachment(mApp.mIncidentManager.getPrimaryIncidentId(), incompleteUpdate, attachmentName, attachmentSuffix, contentType);
                }
                else{
                    mApp.mApiClient.uploadCompletedIncidentReport(mApp.mIncidentManager.getPrimaryIncidentId(), incompleteUpdate);
                }
                // Clearing after the hand-off keeps a later send from re-sending the same text or
                // file.
                mAttachmentList.setText("");
                mPhotoFileName = "";
                mVideoFileName = "";
                mMessageText.setText("");
                Toast toast = Toast.makeText(getActivity(), getString(R.string.incident_attachments_uploading), Toast.LENGTH_LONG);
                toast.show();
            }
            else {
                Toast.makeText(getActivity(), getString(R.string.allclear_notification_text), Toast.LENGTH_LONG).show();
                return true;
            }
            // Leaves the form once the upload was started.
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

}
