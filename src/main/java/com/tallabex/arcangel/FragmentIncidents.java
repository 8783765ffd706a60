/*
 * Lists every incident held by the application's IncidentManager as a row with its label, update
 * time, description and counted updates. Row buttons post EventBus messages to zoom the map, open
 * the incident's update list or open the edit dialog. drawBasedOnState reconciles rows with the
 * manager's incidents keyed by finalGeoHash, adding rows for new incidents and removing rows for
 * incidents that are gone. It runs on resume, when the fragment is unhidden, and when a
 * MessageFragmentIncidents arrives while the fragment is registered between onResume and onPause.
 */
package com.tallabex.arcangel;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallabex.arcangel.apputil.IncidentManager;
import com.tallabex.arcangel.arcangelapi.Model;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import timber.log.Timber;

public class FragmentIncidents extends Fragment {
    public static final String FRAGMENT_TAG = "incidents";
    private View mRootView;
    private Context mContext;
    private ViewGroup mContainer;
    /**
     * Rows on screen keyed by the incident's finalGeoHash, replaced by a new map on every
     * drawBasedOnState pass.
     */
    private HashMap<String, ViewGroup> currentViews = new HashMap<String, ViewGroup>();
    private ArcAngel mApp;
    /**
     * Empty event asking for a redraw; registration is not sticky, so it only takes effect while
     * the fragment is resumed.
     */
    public static class MessageFragmentIncidents {
    }
    private EventBus mBus = EventBus.getDefault();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private ViewGroup addViewEntry(final Model.Entities_incident incident) {
        ViewGroup newView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.incident_row, mContainer, false);
        TextView title = (TextView) newView.findViewById(R.id.incident_row_text_title);
        TextView updatedAt = (TextView) newView.findViewById(R.id.incident_row_time);
        TextView details = (TextView) newView.findViewById(R.id.incident_row_content);
        TextView incidentUpdateCount = (TextView) newView.findViewById(R.id.incident_row_update_count);
        ImageView incidentReticle = (ImageView) newView.findViewById(R.id.incident_row_reticle);
        ImageView incidentNavDetail = (ImageView) newView.findViewById(R.id.incident_row_detail);
        ImageView incidentEdit = (ImageView) newView.findViewById(R.id.incident_row_edit_incident);
        TextView incidentDetailTextLower = (TextView) newView.findViewById(R.id.incident_row_detail_text_lower);
        title.setText(incident.label);
        // Uses the device locale with a 12-hour clock and an AM/PM marker; a new formatter is
        // built for each row.
        updatedAt.setText(new SimpleDateFormat("yyyy-MM-dd h:mm:ss a", Locale.getDefault()).format(incident.updatedAt));
        details.setText(incident.description);

        // Only updates that have a finalGeoHash are counted: three updates, one without a hash,
        // show "2". The detail button below depends on the full list size instead, so it can
        // appear while the count shows "0".
        int count = 0;
        for (int i=0; i<incident.updates.size(); i++) {
            if (incident.updates.get(i).finalGeoHash != null) {
                count++;
            }
        }
        incidentUpdateCount.setText(""+count);

        incidentReticle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The zoom target is sticky, so the map still receives it if it registers after
                // the navigation request.
                mBus.postSticky(new IncidentManager.MessageZoom(incident.finalGeoHash));
                mBus.post(new ActivityMain.MessageNavigateToFragment("map", null));
            }
        });

        if (incident.updates.size() > 0) {
            incidentNavDetail.setVisibility(View.VISIBLE);
            incidentDetailTextLower.setVisibility(View.VISIBLE);
            incidentNavDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The incident id is posted sticky before navigating, so
                    // FragmentIncidentUpdate can collect it once it registers.
                    mBus.postSticky(new FragmentIncidentUpdate.MsgIncidentUpdateView(incident.id));
                    mBus.post(new ActivityMain.MessageNavigateToFragment("incident_update", FragmentIncidentUpdate.class));
                }
            });
        } else {
            incidentDetailTextLower.setVisibility(View.INVISIBLE);
            incidentNavDetail.setVisibility(View.INVISIBLE);
            incidentNavDetail.setOnClickListener(null);
        }

        if (incident.canClear) {
            incidentEdit.setVisibility(View.VISIBLE);
            incidentEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sticky dialog message waits on the bus for DialogActivityIncident after
                    // it starts; this button exists only when canClear is set.
                    mBus.postSticky(new DialogActivityIncident.MessageIncidentDialog(incident, true));
                    startActivity(new Intent(mApp.getApplicationContext(), DialogActivityIncident.class));
                }
            });
        } else {
            incidentEdit.setVisibility(View.INVISIBLE);
            incidentEdit.setOnClickListener(null);
        }
        mContainer.addView(newView, 0);
        return newView;
    }

    /**
     * Incidents whose finalGeoHash already has a row keep that row unchanged, with no refresh of
     * its text. New incidents get a row inserted at the top. Entries are taken out of currentViews
     * as they match, so rows left after the loop belong to vanished incidents and are removed.
     */
    private void drawBasedOnState() {
        HashMap<String, ViewGroup> newViews = new HashMap<String, ViewGroup>();
        Timber.d("INC ");
        HashMap<String, Model.Entities_incident> incidents = mApp.mIncidentManager.getAllIncidents();
        for (Iterator<Model.Entities_incident> i = incidents.values().iterator(); i.hasNext(); ) {
            Model.Entities_incident incident = i.next();
            if (currentViews.containsKey(incident.finalGeoHash)) {
                Timber.d("INC retaining: " + incident.finalGeoHash);
                newViews.put(incident.finalGeoHash, currentViews.get(incident.finalGeoHash));
                currentViews.remove(incident.finalGeoHash);
            } else {
                Timber.d("INC adding: " + incident.finalGeoHash);
                ViewGroup newView = addViewEntry(incident);
                newViews.put(incident.finalGeoHash, newView);
            }
        }
        for (Iterator<String> i = currentViews.keySet().iterator(); i.hasNext(); ) {
            String key = i.next();
            Timber.d("INC removing: " + key);
            mContainer.removeView(currentViews.get(key));
        }
        currentViews = newViews;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mApp = (ArcAngel) getActivity().getApplication();
        mRootView = inflater.inflate(R.layout.fragment_incidents, container, false);
        mContainer = (ViewGroup) mRootView.findViewById(R.id.incident_list);
        mContext = mRootView.getContext();
        return mRootView;
    }

    @Override
    public void onResume() {
        Timber.d("onResume");
        super.onResume();
        // Registration comes before drawing and is not sticky, so only messages posted while
        // resumed trigger a redraw.
        mBus.register(this);
        drawBasedOnState();
    }


    @Override
    public void onPause() {
        mBus.unregister(this);
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Timber.d("onHiddenChanged");
        super.onHiddenChanged(hidden);
        if (!hidden) {
            drawBasedOnState();
        }
    }

    public void onEventMainThread(MessageFragmentIncidents msg) {
        drawBasedOnState();
    }
}
