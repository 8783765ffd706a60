/*
 * Lists the perimeters known to the application's IncidentManager as rows in a container,
 * rebuilding them whenever the fragment resumes or is shown again after being hidden. Perimeters
 * from getWouldBeManageablePerimeters get a row whose button leads to the incidents screen. Those
 * from getManageablePerimeters get an alarm button that opens DialogActivityPerimeter and a
 * reticle button that requests the map zoomed to that perimeter. The buttons act only by posting
 * EventBus messages and starting the dialog activity.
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

import java.util.HashMap;
import java.util.Iterator;

import timber.log.Timber;

public class FragmentPerimeters extends Fragment {
    public static final String FRAGMENT_TAG = "perimeters";

    private EventBus mBus = EventBus.getDefault();

    private ViewGroup      mContainer;
    private View           mRootView;

    private ArcAngel mApp;
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflated with attachToRoot false so the row gets mContainer's layout params, then appended
     * explicitly at the end.
     */
    private void addViewEntry(final Model.Entities_perimeter perimeter) {
        ViewGroup newView = (ViewGroup) LayoutInflater.from(mContext).inflate(
                R.layout.perimeter_row,
                mContainer,
                false);

        TextView title = (TextView) newView.findViewById(R.id.perimeter_row_label);
        ImageView perimeterReticle = (ImageView)newView.findViewById(R.id.perimeter_row_reticle);
        ImageView perimeterAlarm   = (ImageView)newView.findViewById(R.id.perimeter_row_alarm);

        title.setText(perimeter.label);

        perimeterAlarm.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The perimeter is posted sticky before the activity starts, so it is
                        // still on the bus for the new activity to retrieve after it comes up.
                        mBus.postSticky(new DialogActivityPerimeter.MessagePerimeterDialog(perimeter));
                        startActivity(new Intent(getActivity(), DialogActivityPerimeter.class));
                    }
        });

        perimeterReticle.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The zoom target goes out as a sticky message holding the perimeter's
                        // finalGeoHash, followed by navigation to the "map" tag with no fragment
                        // class.
                        mBus.postSticky(new IncidentManager.MessageZoom(perimeter.finalGeoHash));
                        mBus.post(new ActivityMain.MessageNavigateToFragment("map", null));
                    }
                });

        mContainer.addView(newView);

    }

    private void addViewEntryInIncident(final Model.Entities_perimeter perimeter) {
        ViewGroup newView = (ViewGroup) LayoutInflater.from(mContext).inflate(
                R.layout.perimeter_in_incident_row,
                mContainer,
                false);

        TextView title = (TextView) newView.findViewById(R.id.perimeter_in_incident_row_label);
        ImageView perimeterIncident = (ImageView)newView.findViewById(R.id.perimeter_in_incident_row_incident);

        title.setText(perimeter.label);
        perimeterIncident.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mBus.post(new ActivityMain.MessageNavigateToFragment("incidents", FragmentIncidents.class));
                    }
                });

        mContainer.addView(newView);
    }


    // Rebuilds the list: perimeters tied to an incident first, then the manageable ones
    private void drawBasedOnState() {
        // Clearing first keeps repeated calls from onResume and onHiddenChanged from stacking
        // duplicate rows.
        mContainer.removeAllViews();

        HashMap<String, Model.Entities_perimeter> wouldBePerimeters = mApp.mIncidentManager.getWouldBeManageablePerimeters();
        HashMap<String, Model.Entities_perimeter> perimeters = mApp.mIncidentManager.getManageablePerimeters();

        // The empty label appears only when both maps are empty; one non-empty map is enough to
        // hide it.
        if (perimeters.size() == 0 && wouldBePerimeters.size() == 0) {
            ((TextView)mRootView.findViewById(R.id.fragment_perimeters_empty)).setVisibility(View.VISIBLE);
        } else {
            ((TextView)mRootView.findViewById(R.id.fragment_perimeters_empty)).setVisibility(View.INVISIBLE);

            // HashMap has no defined iteration order, so rows within each group may appear in any
            // order. Only the order of the two groups is fixed.
            Iterator<String> iterator = wouldBePerimeters.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Model.Entities_perimeter perimeter = wouldBePerimeters.get(key);
                addViewEntryInIncident(perimeter);
            }

            iterator = perimeters.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Model.Entities_perimeter perimeter = perimeters.get(key);
                addViewEntry(perimeter);
            }
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // drawBasedOnState relies on mApp, mContext and mContainer, all set here. It runs from
        // onResume and onHiddenChanged, which in the normal lifecycle come after this method.
        mApp = ((ArcAngel)getActivity().getApplication());

        mRootView = inflater.inflate(
                R.layout.fragment_perimeters,
                container,
                false);

        mContainer   = (ViewGroup)mRootView.findViewById(R.id.perimeter_list);
        mContext     = mRootView.getContext();


        return mRootView;
    }

    @Override
    public void onResume() {
        Timber.d("onResume");
        super.onResume();
        drawBasedOnState();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Timber.d("onHiddenChanged");
        super.onHiddenChanged(hidden);
        // A fragment shown again with show() gets no onResume, so redrawing here picks up
        // perimeter changes made while it was hidden.
        if (!hidden) drawBasedOnState();
    }

}
