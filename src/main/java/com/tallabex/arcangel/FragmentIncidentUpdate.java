/*
 * Shows the updates of one incident as a list of rows and keeps that list in step with the
 * incident manager's data. The incident to show arrives as MsgIncidentUpdateView on the event bus.
 * That message, a MessageFragmentIncidentUpdate, showing the fragment again and each resume all
 * rerun drawBasedOnState. That method compares the incident's updates with the rows already shown,
 * keyed by finalGeoHash, and only adds or removes the difference. Each row is filled by the static
 * populateUpdateView, which takes an optional sliding drawer and wires zoom, edit, image and video
 * actions through the bus and Ion.
 */
package com.tallabex.arcangel;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.tallabex.arcangel.apputil.IncidentManager;
import com.tallabex.arcangel.arcangelapi.Model;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;

import timber.log.Timber;

public class FragmentIncidentUpdate extends Fragment {

    public static final String FRAGMENT_TAG = "incident_update";

    private ViewGroup mContainer;
    private Context mContext; // reference to activity

    /**
     * Rows on screen keyed by their update's finalGeoHash. drawBasedOnState swaps in a new map on
     * each pass, holding only the rows that were kept or added.
     */
    private HashMap<String, ViewGroup> currentViews = new HashMap<String, ViewGroup>();

    private EventBus mBus = EventBus.getDefault();

    private ArcAngel mApp;
    /**
     * Incident whose updates are drawn. It is set by MsgIncidentUpdateView and reused by every
     * later redraw.
     */
    public String mIncidentId = null;


    private View mRootView;

    public FragmentIncidentUpdate() {

    }


    /**
     * Decides by file ending only, ignoring case. "a/b/PHOTO.JPG" and "x.png" count as images,
     * while "clip.mp4" or "x.jpeg" do not and go down the video path of populateUpdateView. The
     * argument must not be null; populateUpdateView checks null and empty before calling.
     */
    public static boolean isImage(String attachment) {
        if (attachment.toLowerCase().endsWith("png") || attachment.toLowerCase().endsWith("jpg")) {
            return true;
        } else {
            return false;
        }
    }

    //helper methods now public static across classes
    public static void populateUpdateView(final ViewGroup newView, final Model.Entities_incidentUpdate update, final EventBus bus, final SlidingUpPanelLayout bottomDrawer, final Context context, final ArcAngel app){
        // A null bottomDrawer means the row sits in a plain list, as addViewEntry passes it. The
        // close icon is then hidden, and the reticle and edit actions behave in their list form.
        if(bottomDrawer==null) {
            ((ImageView) newView.findViewById(R.id.update_drawer_close)).setVisibility(View.INVISIBLE);
        }
        ((TextView) newView.findViewById(R.id.udpate_drawer_description)).setText(update.description);
        ((ImageView) newView.findViewById(R.id.update_drawer_reticle)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posted sticky so the map side still receives the zoom target if it registers
                // with the bus only after the navigation below.
                bus.postSticky(new IncidentManager.MessageZoom(update.finalGeoHash));
                if (bottomDrawer != null) {
                    bottomDrawer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                } else {
                    bus.post(new ActivityMain.MessageNavigateToFragment("map", null));
                }
            }
        });
        ImageView editImage = ((ImageView) newView.findViewById(R.id.update_drawer_edit));
        // Only manageable updates get an edit action. Otherwise the listener is cleared, so a row
        // filled earlier for a manageable update loses its handler.
        if(update.canManage){
            editImage.setVisibility(View.VISIBLE);
            editImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bottomDrawer == null) {
                        // The dialog message is posted sticky before the activity starts, so the
                        // dialog can pick up the update once it registers. The drawer case adds a
                        // true flag.
                        bus.postSticky(new DialogActivityIncidentUpdate.MessageIncidentUpdateDialog(update));
                    } else {
                        bus.postSticky(new DialogActivityIncidentUpdate.MessageIncidentUpdateDialog(update, true));
                    }
                    context.startActivity(new Intent(context, DialogActivityIncidentUpdate.class));

                }
            });
        }
        else{
            editImage.setVisibility(View.INVISIBLE);
            editImage.setOnClickListener(null);
        }
        Timber.d("checking for attachment: "+update.attachment);
        final ImageView image = ((ImageView) newView.findViewById(R.id.update_drawer_image));
        // With no attachment, the alternate text, progress bar and image are all set to GONE and
        // take no space in the row.
        if(update.attachment==null || update.attachment.equals("")){
            Timber.d("alternate");
            ((TextView) newView.findViewById(R.id.udpate_drawer_image_text_alternate)).setVisibility(View.GONE);
            ((ProgressBar) newView.findViewById(R.id.update_drawer_progress)).setVisibility(View.GONE);
            image.setVisibility(View.GONE);
        }
        else{
            ((TextView) newView.findViewById(R.id.udpate_drawer_image_text_alternate)).setVisibility(View.INVISIBLE);
            ((ProgressBar) newView.findViewById(R.id.update_drawer_progress)).setVisibility(View.VISIBLE);
            image.setVisibility(View.VISIBLE);
            // Images load straight into the row through Ion with placeholder and error icons. Any
            // other attachment is treated as a video file.
            if(isImage(update.attachment)) {
                Timber.d("it's an image");
                Ion.with(image)
                        .placeholder(R.drawable.ic_action_picture)
                        .error(R.drawable.ic_action_cancel)
                        .load(update.attachment)
                        .setCallback(new FutureCallback<ImageView>() {
                            @Override
                            public void onCompleted(Exception e, ImageView result) {
                                Timber.d("should be displaying it -- need to set callback still");
                                ((ProgressBar) newView.findViewById(R.id.update_drawer_progress)).setVisibility(View.INVISIBLE);
                                // The tap handler is attached when the load finishes, whether or
                                // not it failed. It posts the URL as a sticky MessageImage that
                                // FragmentImageView picks up on resume, then navigates to that
                                // fragment.
                                image.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        bus.postSticky(new FragmentImageView.MessageImage(update.attachment));
                                        if (bottomDrawer != null) {
                                            bottomDrawer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                                        }
                                        bus.post(new ActivityMain.MessageNavigateToFragment("image", FragmentImageView.class));
                                    }
                                });
                            }
                        });
            }
            else{
                //either display a video thumbnail or a common placeholder like a play icon
                image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_play_dark));
                // The local name is the text after the last '/', so "a/b/clip.mp4" gives
                // "clip.mp4". With no '/', lastIndexOf returns -1 and the whole string is used.
                String fn = update.attachment.substring(update.attachment.lastIndexOf('/')+1, update.attachment.length());
                // The path joins mVideoStorageDirName and the name directly, with no separator
                // added. The same path serves as the cache check and the download target.
                final File f = new File(app.mVideoStorageDirName+fn);
                // A file already at that path is played from disk without downloading it again.
                if(f.exists()){
                    Timber.d("VIDEO EXISTS!!!: "+fn);
                    ((ProgressBar) newView.findViewById(R.id.update_drawer_progress)).setVisibility(View.INVISIBLE);
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
                            intent.setDataAndType( Uri.fromFile(f), "video/*" );
                            context.startActivity(intent);
                        }
                    });
                }
                else{
                    Timber.d("VIDEO DOES NOT EXIST!!!: "+fn);
                    // Downloads the video to the cache path. A tap handler is attached only after
                    // a successful write, so until then, or after a failure, tapping the row does
                    // nothing.
                    Ion.with(context)
                            .load(update.attachment)
                            .setLogging("ION", Log.DEBUG)
                            .write(new File(app.mVideoStorageDirName+fn))
                            .setCallback(new FutureCallback<File>() {
                                @Override
                                public void onCompleted(Exception e, final File f) {
                                    ((ProgressBar) newView.findViewById(R.id.update_drawer_progress)).setVisibility(View.INVISIBLE);
                                    // A failed download has no file to play: what it wrote is removed, so the
                                    // next population downloads it again.
                                    if (e != null) {
                                        new File(app.mVideoStorageDirName + fn).delete();
                                        image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_cancel));
                                        return;
                                    }
                                    image.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
                                            intent.setDataAndType( Uri.fromFile(f), "video/*" );
                                            context.startActivity(intent);
                                        }
                                    });
                                }
                            });
                }
            }
        }
    }


    /**
     * Rows are inserted at index 0. Within one pass, updates later in the incident's list
     * therefore end up above earlier ones.
     */
    private ViewGroup addViewEntry(Model.Entities_incidentUpdate update) {
        ViewGroup newView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.update_row, mContainer, false);
        Timber.d("addViewEntry()");
        populateUpdateView(newView, update, mBus, null, mContext, mApp);
        mContainer.addView(newView, 0);
        return newView;
    }

    /**
     * Brings the rows in line with the incident's current updates and leaves rows already shown
     * untouched.
     */
    private void drawBasedOnState(String incidentId) {
        HashMap<String, ViewGroup> newViews = new HashMap<String, ViewGroup>();

        Model.Entities_incident incident = mApp.mIncidentManager.getIncident(incidentId);
        if (incident == null) {
            mContainer.removeAllViews();
            // The rows are gone, so none counts as kept when the incident is known again.
            currentViews.clear();
        } else {
            Timber.d("INCU ");
            // Example: with rows shown for B and D and updates now A, B, C, B's row is kept and
            // rows for A and then C are added on top. D, left in currentViews, is removed from the
            // container below.
            for (int i = 0; i < incident.updates.size(); i++) {
                Model.Entities_incidentUpdate incidentUpdate = incident.updates.get(i);
                // Updates without a finalGeoHash have no key and get no row.
                if (incidentUpdate.finalGeoHash != null) {
                    if (currentViews.containsKey(incidentUpdate.finalGeoHash)) {
                        Timber.d("INCU retaining: " + incidentUpdate.finalGeoHash);
                        //retain!
                        newViews.put(incidentUpdate.finalGeoHash, currentViews.get(incidentUpdate.finalGeoHash));
                        // Removing the kept key leaves only the stale rows in currentViews for the
                        // removal loop.
                        currentViews.remove(incidentUpdate.finalGeoHash);
                    } else {
                        //add!
                        Timber.d("INCU adding: " + incidentUpdate.finalGeoHash);
                        ViewGroup newView = addViewEntry(incidentUpdate);
                        newViews.put(incidentUpdate.finalGeoHash, newView);
                    }
                }
            }
            // whatever is left in currentViews is no longer part of the incident
            for (String key : currentViews.keySet()) {
                Timber.d("INCU removing: " + key);
                mContainer.removeView(currentViews.get(key));
            }
            // The next pass compares against exactly the rows now in the container.
            currentViews = newViews;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mApp = (ArcAngel) getActivity().getApplication();
        mRootView = inflater.inflate(R.layout.fragment_incidents, container, false);
        mContainer = (ViewGroup) mRootView.findViewById(R.id.incident_list);
        mContext = mRootView.getContext();
        return mRootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Timber.d("onHiddenChanged");
        super.onHiddenChanged(hidden);
        // Redraws on becoming visible, so changes made while the fragment was hidden are shown.
        if(!hidden){
            drawBasedOnState(mIncidentId);
        }
    }

    //for now, it will only update one incident at a time
    public void onEventMainThread(MsgIncidentUpdateView msg){
        // Remembers the incident so later redraws on resume, on show or on
        // MessageFragmentIncidentUpdate use it.
        mIncidentId = msg.mIncidentId;
        drawBasedOnState(msg.mIncidentId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Draws the remembered incident first. If a MsgIncidentUpdateView was posted sticky,
        // registerSticky then delivers it at once, which may switch the incident and redraw.
        drawBasedOnState(mIncidentId);
        mBus.registerSticky(this);
    }

    @Override
    public void onPause(){
        // While unregistered nothing from the bus is received; the redraw in onResume catches up
        // on data that changed meanwhile.
        mBus.unregister(this);
        super.onPause();
    }

    public void onEventMainThread(MessageFragmentIncidentUpdate msg){
        // A refresh signal with no incident id; it does nothing until an incident has been chosen.
        if(mIncidentId!=null)
            drawBasedOnState(mIncidentId);
    }

    /**
     * Names the incident whose updates this fragment should list.
     */
    public static class MsgIncidentUpdateView{
        public String mIncidentId;
        public MsgIncidentUpdateView(String incidentId){
            mIncidentId = incidentId;
        }
    }

    public static class MessageFragmentIncidentUpdate{
        public MessageFragmentIncidentUpdate(){}
    }

}
