/*
 * Shows the incident updates awaiting approval as a list of rows, and supplies populateUpdateView,
 * which fills one update row either in this list or inside a sliding bottom drawer.
 * drawBasedOnState reads the pending updates from the application's IncidentManager and reconciles
 * them with the rows on screen, keyed by finalGeoHash. It runs on resume, when the fragment is
 * unhidden, and when a MsgIncidentUpdatePendingView arrives while the fragment is registered on
 * the EventBus between onResume and onPause. Row buttons reach other screens by posting EventBus
 * messages.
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
import java.util.Iterator;

import timber.log.Timber;

public class FragmentIncidentUpdatePending extends Fragment {
    public static final String FRAGMENT_TAG = "incident_update_pending";
    private View mRootView;
    private Context mContext;
    private ViewGroup mContainer;
    /**
     * Rows on screen keyed by the update's finalGeoHash; drawBasedOnState swaps in a new map on
     * every pass.
     */
    private HashMap<String, ViewGroup> currentViews = new HashMap<String, ViewGroup>();
    private ArcAngel mApp;
    private EventBus mBus = EventBus.getDefault();
    public String mIncidentId = null;

    /**
     * Empty event that asks this list to rebuild itself from the IncidentManager's current state.
     */
    public static class MsgIncidentUpdatePendingView {
    }


    /**
     * Case-insensitive suffix test with no dot required: "photo.JPG" and "map.png" match, while
     * "photo.jpeg" or "clip.mp4" do not and fall into the video branch of populateUpdateView.
     */
    public static boolean isImage(String attchname) {
        return ((attchname.toLowerCase().endsWith("png")) || (attchname.toLowerCase().endsWith("jpg")));
    }

    /**
     * Fills an inflated update_row from one update and wires its buttons, so it touches views and
     * belongs on the UI thread. A null bottomDrawer means a list row: the close icon is hidden,
     * the reticle navigates to the map and the edit dialog gets the one-argument message. A
     * non-null drawer is collapsed instead of navigating. app supplies the video storage
     * directory.
     */
    public static void populateUpdateView
        (final ViewGroup newView,
         final Model.Entities_incidentUpdate update,
         final EventBus bus,
         final SlidingUpPanelLayout bottomDrawer,
         final Context context,
         final ArcAngel app
        ) {

        if (bottomDrawer == null) {
            ((ImageView) newView.findViewById(R.id.update_drawer_close)).setVisibility(View.INVISIBLE);
        }
        ((TextView) newView.findViewById(R.id.udpate_drawer_description)).setText(update.description);
        ((ImageView) newView.findViewById(R.id.update_drawer_reticle)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The zoom target is posted sticky, so the map still receives it if it registers
                // after this event.
                bus.postSticky(new IncidentManager.MessageZoom(update.finalGeoHash));
                if (bottomDrawer != null) {
                    bottomDrawer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                } else {
                    bus.post(new ActivityMain.MessageNavigateToFragment("map", null));
                }
            }
        });


        ImageView editImage = (ImageView) newView.findViewById(R.id.update_drawer_edit);
        if (update.canManage) {
            editImage.setVisibility(View.VISIBLE);
            editImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bottomDrawer == null) {
                        // Posted sticky before the activity starts, so the message stays on the
                        // bus for the dialog to collect; the drawer case adds a true flag.
                        bus.postSticky(new DialogActivityIncidentUpdate.MessageIncidentUpdateDialog(update));
                    } else {
                        bus.postSticky(new DialogActivityIncidentUpdate.MessageIncidentUpdateDialog(update, true));
                    }
                    context.startActivity(new Intent(context, DialogActivityIncidentUpdate.class));
                }
            });
        } else {
            editImage.setVisibility(View.INVISIBLE);
            editImage.setOnClickListener(null);
        }

        Timber.d("checking for attachment: " + update.attachment);
        final ImageView image = (ImageView) newView.findViewById(R.id.update_drawer_image);
        // With no attachment, the image, its alternate text and the progress bar are all GONE, so
        // the row shrinks to its text and buttons.
        if ((update.attachment == null) || (update.attachment.equals(""))) {
            Timber.d("alternate");
            ((TextView) newView.findViewById(R.id.udpate_drawer_image_text_alternate)).setVisibility(View.GONE);
            ((ProgressBar) newView.findViewById(R.id.update_drawer_progress)).setVisibility(View.GONE);
            image.setVisibility(View.GONE);
        } else {
            ((TextView) newView.findViewById(R.id.udpate_drawer_image_text_alternate)).setVisibility(View.INVISIBLE);
            ((ProgressBar) newView.findViewById(R.id.update_drawer_progress)).setVisibility(View.VISIBLE);
            // The progress bar stays visible until the image load or video download completes.
            image.setVisibility(View.VISIBLE);
            if (isImage(update.attachment)) {
                Timber.d("it's an image");
                // Ion loads asynchronously, showing the picture placeholder meanwhile and the
                // cancel icon if loading fails.
                Ion.with(image)
                        .placeholder(R.drawable.ic_action_picture)
                        .error(R.drawable.ic_action_cancel)
                        .load(update.attachment)
                        .setCallback(new FutureCallback<ImageView>() {
                            // e is not checked, so even after a failed load the spinner is hidden
                            // and the tap handler is installed; the handler posts the URL sticky
                            // for FragmentImageView, collapses any drawer, then requests the image
                            // screen.
                            @Override
                            public void onCompleted(Exception e, ImageView result) {
                                Timber.d("should be displaying it -- need to set callback still");
                                ((ProgressBar) newView.findViewById(R.id.update_drawer_progress)).setVisibility(View.INVISIBLE);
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
            } else {
                // Every non-image attachment is treated as a video with a play icon.
                image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_play_dark));
                // The local name is the text after the last '/': "/media/v/a.mp4" gives "a.mp4",
                // and with no '/' lastIndexOf returns -1, so the whole string is kept. It is
                // appended directly to mVideoStorageDirName, which therefore has to end with a
                // separator.
                String fn = update.attachment.substring(update.attachment.lastIndexOf('/') + 1, update.attachment.length());
                final File f = new File(app.mVideoStorageDirName + fn);


                // A video already on disk is played from there and no download starts.
                if (f.exists()) {
                    Timber.d("VIDEO EXISTS!!!: " + fn);
                    ((ProgressBar) newView.findViewById(R.id.update_drawer_progress)).setVisibility(View.INVISIBLE);

                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
                            intent.setDataAndType(Uri.fromFile(f), "video/*");
                            context.startActivity(intent);

                        }
                    });
                } else {
                    Timber.d("VIDEO DOES NOT EXIST!!!: " + fn);

                    // download the video into local storage, then play it from there
                    Ion.with(context)
                            .load(update.attachment)
                            .setLogging("ION", Log.DEBUG)
                            .write(new File(app.mVideoStorageDirName + fn))
                            .setCallback(new FutureCallback<File>() {
                                // This f is the file Ion wrote and shadows the outer one; on
                                // success it gets the same play handler as the cached case.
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
                                            intent.setDataAndType(Uri.fromFile(f), "video/*");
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
     * The row is inflated unattached, filled as a list row (null drawer) and inserted at index 0,
     * so rows added in a later pass sit above older ones.
     */
    private ViewGroup addViewEntry(final Model.Entities_incidentUpdate update) {
        ViewGroup newView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.update_row, mContainer, false);
        Timber.d("addViewEntry()");
        populateUpdateView(newView, update, mBus, null, mContext, mApp);
        mContainer.addView(newView, 0);
        return newView;
    }

    /**
     * Pending updates whose finalGeoHash already has a row keep it untouched, so changed fields
     * show only after that row is removed and re-added; others get a new row. Matched entries are
     * taken out of currentViews, so what remains belongs to updates no longer pending and is
     * removed. Example: rows A and B, pending A and C, keeps A, adds C, removes B.
     */
    private void drawBasedOnState() {
        HashMap<String, ViewGroup> newViews = new HashMap<String, ViewGroup>();
        Timber.d("PU ");
        HashMap<String, Model.Entities_incidentUpdate> pendingUpdates = mApp.mIncidentManager.getUpdatesAwaitingApproval();
        for (Iterator<Model.Entities_incidentUpdate> i = pendingUpdates.values().iterator(); i.hasNext(); ) {
            Model.Entities_incidentUpdate update = i.next();
            if (currentViews.containsKey(update.finalGeoHash)) {
                Timber.d("PU retaining: " + update.finalGeoHash);
                newViews.put(update.finalGeoHash, currentViews.get(update.finalGeoHash));
                currentViews.remove(update.finalGeoHash);
            } else {
                Timber.d("PU adding: " + update.finalGeoHash);
                ViewGroup newView = addViewEntry(update);
                newViews.put(update.finalGeoHash, newView);
            }
        }
        for (Iterator<String> i = currentViews.keySet().iterator(); i.hasNext(); ) {
            String key = i.next();
            Timber.d("PU removing: " + key);
            mContainer.removeView(currentViews.get(key));
        }
        currentViews = newViews;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // mContainer and mContext are set here, so drawBasedOnState needs onCreateView to have
        // run.
        mApp = (ArcAngel) getActivity().getApplication();

        mRootView = inflater.inflate(R.layout.fragment_incident_update, container, false);
        mContainer = (ViewGroup) mRootView.findViewById(R.id.incident_update_list);
        mContext = mRootView.getContext();
        return mRootView;
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        Timber.d("onHiddenChanged");
        super.onHiddenChanged(hidden);
        if (!hidden) {
            drawBasedOnState();
        }
    }


    public void onEventMainThread(MsgIncidentUpdatePendingView msg) {
        drawBasedOnState();
    }

    @Override
    public void onResume() {
        super.onResume();
        drawBasedOnState();
        // Drawing comes first; a waiting sticky MsgIncidentUpdatePendingView then triggers a
        // second pass on registration, which keeps every existing row.
        mBus.registerSticky(this);

    }

    @Override
    public void onPause() {
        mBus.unregister(this);
        super.onPause();
    }
}
