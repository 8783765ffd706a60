/*
 * Turns incidents, incident updates, safezones, perimeters and user locations from a
 * Model.Entities batch into Google Maps polygons and markers, and keeps the map in step with each
 * new batch without redrawing shapes that did not change. updateWith builds one MapShapeContainer
 * per entity under a string key that encodes the entity's id and drawable state. It then sorts
 * those keys against what is already plotted into keep, discard and plot sets; updateMap must run
 * afterwards to apply them to a GoogleMap. Plotted containers are indexed by key, by z layer for
 * showLayer and hideLayer, and by marker so ArcAngelMapClickListener can turn a tap into an
 * EventBus message. A per-profile user information cache is filled from users-in-event API
 * responses on the same bus, with profile photos saved through Ion into the app's storage
 * directory.
 */
package com.tallabex.arcangel.apputil;

import android.graphics.Color;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.common.collect.Sets;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.tallabex.arcangel.ActivityMain;
import com.tallabex.arcangel.ArcAngel;
import com.tallabex.arcangel.R;
import com.tallabex.arcangel.arcangelapi.Client;
import com.tallabex.arcangel.arcangelapi.Model;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import timber.log.Timber;

/**
 *
 * Handles fusing and visualizing geospatial entities on a google map.
 *
 * Generic geospatial entities include for example incidents, updates,
 * safezones, perimeters and userLocations.
 *
 * The MapContents class is responsible for fusing or diffencing
 * multiple incoming messages by creating shapes that correspond to
 * one or more geospatial objects.
 *
 */
public class MapContents{
    /*
     * TODO: the stroke color (border and Z index should be uniform among shapes, and should be
     *        based upon geometric properties of the shape, e.g. low medium or high severity
     */
    public static final int SHAPE_HIGH_INCIDENT_COLOR = Color.parseColor("#20404040");
    /**
     * All six fill colors parse the same string, so layers are told apart on the map only by
     * stroke color and z index, not by fill.
     */
    public static final int SHAPE_MEDIUM_INCIDENT_COLOR = Color.parseColor("#20404040");
    public static final int SHAPE_LOW_INCIDENT_COLOR = Color.parseColor("#20404040");
    public static final int SHAPE_SAFEZONE_COLOR = Color.parseColor("#20404040");
    public static final int SHAPE_UPDATE_COLOR = Color.parseColor("#20404040");
    public static final int SHAPE_PERIMETER_COLOR = Color.parseColor("#20404040");


    /**
     * Stroke colors are the per-kind distinction; the safezone constructor picks between the
     * active and inactive safezone stroke from safezone.isActive.
     */
    public static final int SHAPE_HIGH_INCIDENT_STROKE_COLOR = Color.parseColor("#902626");
    public static final int SHAPE_MEDIUM_INCIDENT_STROKE_COLOR = Color.parseColor("#DA791F");
    public static final int SHAPE_LOW_INCIDENT_STROKE_COLOR = Color.parseColor("#f4c21f");
    public static final int SHAPE_SAFEZONE_INACTIVE_STROKE_COLOR = Color.parseColor("#40808080");
    public static final int SHAPE_SAFEZONE_STROKE_COLOR = Color.parseColor("#4000FF00");
    public static final int SHAPE_UPDATE_STROKE_COLOR = Color.parseColor("#40F0F0F0");
    public static final int SHAPE_PERIMETER_STROKE_COLOR = Color.parseColor("#1576a0");

    /**
     * Each z value doubles as a layer key in mZindex and mLayerVisibilities, so every value here
     * that a container uses as mZ must be registered in the constructor and in initialize.
     */
    public static final float Z_HIGH_INCIDENT = 30.0f;
    public static final float Z_MEDIUM_INCIDENT = 20.0f;
    public static final float Z_LOW_INCIDENT = 10.0f;
    public static final float Z_SAFEZONE = 40.0f;
    public static final float Z_PERIMETER = 45.0f;
    public static final float Z_UPDATE = 50.0f;
    public static final float Z_USER_MARKER = 60.0f;


    /**
     * Applied to every polygon built by the containers, regardless of its kind or severity.
     */
    public static final int SHAPE_STROKE_WIDTH = 10;


    /**
     * Posted on the default EventBus whenever a cached profile or its photo changes, carrying only
     * the profile id so subscribers can read the entry back through getUserInformationCachEntry.
     */
    public class MessageUserInformationUpdate {
        public String mProfileId;

        public MessageUserInformationUpdate(String profileId) {
            mProfileId = profileId;
        }
    }



    /**
     * Holds the options and the live map objects for one entity: either a single point marker
     * (mIsPoint) or up to four polygons plus a handle marker. Constructors only prepare options
     * and accumulate bounds; nothing touches the map until plot, and remove, hide, show and the
     * bounds methods all depend on plot having run.
     */
    public class MapShapeContainer {
        /**
         * Selects marker icons in plot and the message type in the click listener; each
         * constructor sets exactly one of these.
         */
        public static final int SHAPE_USE_UPDATE = 0;
        public static final int SHAPE_USE_OFFICIAL_UPDATE = 1;
        public static final int SHAPE_USE_SAFEZONE = 2;
        public static final int SHAPE_USE_USER_LOCATION = 3;
        public static final int SHAPE_USE_INCIDENT = 4;
        public static final int SHAPE_USE_PERIMETER = 5;

        /**
         * Only the field matching mShapeUse is set by the constructors; the update constructor
         * also keeps the parent incident.
         */
        private Model.Entities_incident mIncident;
        private Model.Entities_incidentUpdate mUpdate;
        private Model.Entities_safezone mSafeZone;
        private Model.Entities_userLocation mUserLocation = null;
        private Model.Entities_perimeter mPerimeter;
        private MarkerOptions mHandleMarkerOptions;
        /**
         * A polygon object is created in plot only when its options object is non-null, so hide
         * and show test the options rather than the polygon.
         */
        private PolygonOptions mNonIncidentPolygonOptions = null;
        private Polygon mNonIncidentPolygon = null;
        private PolygonOptions mHighPolygonOptions = null;
        private Polygon mHighPolygon = null;
        private PolygonOptions mMediumPolygonOptions = null;
        private Polygon mMediumPolygon = null;
        private PolygonOptions mLowPolygonOptions = null;
        private Polygon mLowPolygon = null;
        private int mHandleMarkerBitmapResource;
        private MarkerOptions mPointMarkerOptions;
        private Marker mPointMarker;
        private Marker mHandleMarker;
        private LatLng mPoint = null;
        private boolean mIsPoint;
        private float mZ;
        private int mShapeUse;

        private ArrayList<LatLng> mOriginalShape;
        /**
         * Every constructor feeds its points into this builder; plot turns it into mShapeBounds,
         * which updateMap later merges across all valid shapes.
         */
        private LatLngBounds.Builder mShapeBoundsBuilder = new LatLngBounds.Builder();
        private LatLngBounds mShapeBounds;

        /**
         *
         * @param incident  ::  the incident the shapes will represent
         *
         * For plotting incidents, we will plot at most 3 polygons belonging to the incident.
         *      -> the consensus severe threat
         *      -> the consensus medium threat
         *      -> the consensus non-threat (low)
         */
        public MapShapeContainer(Model.Entities_incident incident) {
            // The container is filed under the high incident layer whatever levels it has, so
            // hiding that layer hides this incident's medium and low polygons too.
            mIncident = incident;
            mShapeUse = SHAPE_USE_INCIDENT;
            mIsPoint = false;

            mHandleMarkerOptions = new MarkerOptions();
            mHandleMarkerBitmapResource = R.drawable.ic_map_incident_handle;
            mHandleMarkerOptions.anchor(0.5f, 0.5f);
            mHandleMarkerOptions.flat(true);


            // A level is drawn only when its geometry exists and its type is exactly "Polygon";
            // any other type leaves that level's options null and no polygon is added for it.
            if(incident.highGeometry != null && incident.highGeometry.type != null && incident.highGeometry.type.equals("Polygon")) {
                ArrayList<LatLng> polygon = incident.highGeometry.getCoordinatesAsNHPolygon();
                mHighPolygonOptions = new PolygonOptions();
                int i = 0;
                for(LatLng pt : polygon) {
                    mHighPolygonOptions.add(pt);
                    mShapeBoundsBuilder.include(pt);
                    // The handle marker sits on the first vertex of the high polygon when there is
                    // one.
                    if(i == 0) {
                        mHandleMarkerOptions.position(pt);
                    }
                    i++;
                }

                mHighPolygonOptions.strokeWidth(SHAPE_STROKE_WIDTH);
                mHighPolygonOptions.fillColor(SHAPE_HIGH_INCIDENT_COLOR);
                mHighPolygonOptions.strokeColor(SHAPE_HIGH_INCIDENT_STROKE_COLOR);
                mHighPolygonOptions.zIndex(Z_HIGH_INCIDENT);
            }


            if(incident.mediumGeometry != null && incident.mediumGeometry.type != null && incident.mediumGeometry.type.equals("Polygon")) {
                ArrayList<LatLng> polygon = incident.mediumGeometry.getCoordinatesAsNHPolygon();
                mMediumPolygonOptions = new PolygonOptions();
                int i = 0;
                for(LatLng pt : polygon) {
                    mMediumPolygonOptions.add(pt);
                    mShapeBoundsBuilder.include(pt);
                    // Falls back to the medium polygon's first vertex only when no high polygon
                    // was built, giving the priority order high, medium, low.
                    if(i == 0 && mHighPolygonOptions == null) {
                        mHandleMarkerOptions.position(pt);
                    }
                    i++;
                }

                mMediumPolygonOptions.strokeWidth(SHAPE_STROKE_WIDTH);
                mMediumPolygonOptions.fillColor(SHAPE_MEDIUM_INCIDENT_COLOR);
                mMediumPolygonOptions.strokeColor(SHAPE_MEDIUM_INCIDENT_STROKE_COLOR);
                mMediumPolygonOptions.zIndex(Z_MEDIUM_INCIDENT);
            }


            if(incident.lowGeometry != null && incident.lowGeometry.type != null && incident.lowGeometry.type.equals("Polygon")) {
                ArrayList<LatLng> polygon = incident.lowGeometry.getCoordinatesAsNHPolygon();
                mLowPolygonOptions = new PolygonOptions();
                int i = 0;
                for(LatLng pt : polygon) {
                    mLowPolygonOptions.add(pt);
                    mShapeBoundsBuilder.include(pt);
                    // Last fallback: the low polygon positions the handle only when neither high
                    // nor medium options exist.
                    if(i == 0 && mHighPolygonOptions == null && mMediumPolygonOptions == null) {
                        mHandleMarkerOptions.position(pt);
                    }
                    i++;
                }

                mLowPolygonOptions.fillColor(SHAPE_LOW_INCIDENT_COLOR);
                mLowPolygonOptions.strokeColor(SHAPE_LOW_INCIDENT_STROKE_COLOR);
                mLowPolygonOptions.zIndex(Z_LOW_INCIDENT);
                mLowPolygonOptions.strokeWidth(SHAPE_STROKE_WIDTH);
            }



            // Every incident container uses this z, which is why the medium and low incident
            // layers never receive any container in mZindex.
            mZ = Z_HIGH_INCIDENT;

        }

        /**
         *
         * @param incident  ::  the incident update
         * @param update    ::  the shape will represent
         *
         * we are plotting one shape for incidents, the update shape.
         * an incident update can be either a point or a polygon.
         */
        public MapShapeContainer(Model.Entities_incident incident, Model.Entities_incidentUpdate update) {
            // Builds one shape for a single incident update, either a polygon with a handle marker
            // or a point marker; the incident is kept so the click listener has context.
            mUpdate = update;
            mIncident = incident;

            // The official flag only changes the icon chosen in plot for point updates and is
            // accepted by the click listener as an update either way.
            if(update.officialUpdate) {
                mShapeUse = SHAPE_USE_OFFICIAL_UPDATE;
            } else {
                mShapeUse = SHAPE_USE_UPDATE;
            }

            mZ = Z_UPDATE;

            // Unlike the incident constructor, there is no null check on geometry or its type
            // here; the type string decides the branch.
            if(update.geometry.type.equals("Polygon")) {
                mIsPoint = false;

                ArrayList<LatLng> polygon = update.geometry.getCoordinatesAsNHPolygon();

                mHandleMarkerOptions = new MarkerOptions();
                mHandleMarkerBitmapResource = R.drawable.ic_map_incident_handle;
                mHandleMarkerOptions.anchor(0.5f, 0.5f);
                mHandleMarkerOptions.flat(true);


                mNonIncidentPolygonOptions = new PolygonOptions();

                int i = 0;
                for(LatLng pt : polygon) {
                    if(i == 0) {
                        mHandleMarkerOptions.position(pt);
                    }
                    mNonIncidentPolygonOptions.add(pt);
                    mShapeBoundsBuilder.include(pt);
                    i++;
                }

                mNonIncidentPolygonOptions.fillColor(SHAPE_UPDATE_COLOR);
                mNonIncidentPolygonOptions.zIndex(Z_UPDATE);
                mNonIncidentPolygonOptions.strokeColor(SHAPE_UPDATE_STROKE_COLOR);
                mNonIncidentPolygonOptions.strokeWidth(SHAPE_STROKE_WIDTH);
            } else if(update.geometry.type.equals("Point")) {
                mIsPoint = true;

                mPoint = update.geometry.getCoordinatesAsPoint();
                mPointMarkerOptions = new MarkerOptions().position(mPoint);
                mShapeBoundsBuilder.include(mPoint);
            } else {
                // updateWith catches this per incident, so an update with another geometry type
                // skips the rest of that incident, including its own shape.
                throw new IllegalArgumentException("geometry type must be 'polygon' or 'point' within incident updates");
            }
        }

        /**
         * Builds a polygon shape for a perimeter; only "Polygon" geometry is accepted, and
         * mIsPoint stays false so plot always takes the polygon path.
         */
        public MapShapeContainer(Model.Entities_perimeter perimeter) {
            mPerimeter = perimeter;
            mShapeUse = MapShapeContainer.SHAPE_USE_PERIMETER;
            mZ = Z_PERIMETER;

            // Perimeters share the handle icon used by incidents, updates and safezones.
            if(perimeter.geometry.type.equals("Polygon")) {
                mHandleMarkerOptions = new MarkerOptions();
                mHandleMarkerBitmapResource = R.drawable.ic_map_incident_handle;
                mHandleMarkerOptions.anchor(0.5f, 0.5f);
                mHandleMarkerOptions.flat(true);


                ArrayList<LatLng> polygon = perimeter.geometry.getCoordinatesAsNHPolygon();

                mNonIncidentPolygonOptions = new PolygonOptions();

                int i = 0;
                for(LatLng pt : polygon) {
                    mNonIncidentPolygonOptions.add(pt);
                    // The handle goes on the second vertex (index 1) rather than the first, so it
                    // does not coincide with an incident handle placed on a shared first vertex.
                    if(i == 1) {
                        mHandleMarkerOptions.position(pt);
                    }
                    mShapeBoundsBuilder.include(pt);
                    i++;
                }

                mNonIncidentPolygonOptions.fillColor(SHAPE_PERIMETER_COLOR);
                mNonIncidentPolygonOptions.zIndex(Z_PERIMETER);
                mNonIncidentPolygonOptions.strokeColor(SHAPE_PERIMETER_STROKE_COLOR);
                mNonIncidentPolygonOptions.strokeWidth(SHAPE_STROKE_WIDTH);

            } else {
                throw new IllegalArgumentException("geometry type must be 'polygon' or  within perimeters");
            }
        }


        /**
         * Builds a safezone shape: a polygon with a handle marker, or for "Point" geometry a plain
         * marker that plot colours green.
         */
        public MapShapeContainer(Model.Entities_safezone safezone) {
            mSafeZone = safezone;
            mShapeUse = MapShapeContainer.SHAPE_USE_SAFEZONE;
            mZ = Z_SAFEZONE;

            if(safezone.geometry.type.equals("Polygon")) {
                mHandleMarkerOptions = new MarkerOptions();
                mHandleMarkerBitmapResource = R.drawable.ic_map_incident_handle;
                mHandleMarkerOptions.anchor(0.5f, 0.5f);
                mHandleMarkerOptions.flat(true);


                ArrayList<LatLng> polygon = safezone.geometry.getCoordinatesAsNHPolygon();

                mNonIncidentPolygonOptions = new PolygonOptions();

                for(LatLng pt : polygon) {
                    mNonIncidentPolygonOptions.add(pt);
                    // Position is reset on every vertex, so the handle ends up on the polygon's
                    // last vertex.
                    mHandleMarkerOptions.position(pt);
                    mShapeBoundsBuilder.include(pt);
                }

                mNonIncidentPolygonOptions.fillColor(SHAPE_SAFEZONE_COLOR);
                mNonIncidentPolygonOptions.zIndex(Z_SAFEZONE);

                // Inactive safezones reach here only when the user can manage them, because
                // updateWith skips the others.
                if(safezone.isActive) {
                    mNonIncidentPolygonOptions.strokeColor(SHAPE_SAFEZONE_STROKE_COLOR);
                } else {
                    mNonIncidentPolygonOptions.strokeColor(SHAPE_SAFEZONE_INACTIVE_STROKE_COLOR);
                }


                mNonIncidentPolygonOptions.strokeWidth(SHAPE_STROKE_WIDTH);
            } else if(safezone.geometry.type.equals("Point")) {
                mIsPoint = true;

                mPoint = safezone.geometry.getCoordinatesAsPoint();
                mPointMarkerOptions = new MarkerOptions().position(mPoint);
                mShapeBoundsBuilder.include(mPoint);
            } else {
                throw new IllegalArgumentException("geometry type must be 'polygon' or 'point' within safezone");
            }
        }

        /**
         * create a marker describing the user's location and status.
         * @param userLocation ::  the userLocation to map.
         */
        public MapShapeContainer(Model.Entities_userLocation userLocation) {
            // User locations are always single point markers placed on the top layer; the icon
            // depends on status and is chosen in plot.
            mUserLocation = userLocation;

            mShapeUse = MapShapeContainer.SHAPE_USE_USER_LOCATION;
            mZ = Z_USER_MARKER;

            mIsPoint = true;

            mPoint = userLocation.position.getCoordinatesAsPoint();
            mPointMarkerOptions = new MarkerOptions().position(mPoint);
            mShapeBoundsBuilder.include(mPoint);
        }

        /**
         * Called for a key that is already plotted: the entity objects are refreshed for the click
         * listener while the existing markers and polygons stay on the map untouched.
         */
        public void updateMapShapeContainer(MapShapeContainer update) {
            mUpdate = update.mUpdate;
            mIncident = update.mIncident;
            mSafeZone = update.mSafeZone;
        }



        /**
         *
         * @return the z index
         */
        public float getZ() {
            return mZ;
        }


        /**
         * mShapeBounds is built only in plot, so this requires the container to have been plotted;
         * the result is widened to contain the user's position.
         */
        public LatLngBounds getBoundsForZoom(Location userLocation) {
            LatLng userLoc = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
            return mShapeBounds.including(userLoc);
        }

        /**
         * The padding argument of 10 is in screen pixels, keeping the shape and user off the very
         * edge after the animated camera move.
         */
        public void zoomToBounds(Location userLocation, GoogleMap map) {
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(getBoundsForZoom(userLocation), 10));
        }


        /**
         * Also unregisters the marker from the outer mMarkerMap so a later tap on a stale marker
         * cannot resolve to this container.
         */
        public void remove() {
            if(mIsPoint) {
                mPointMarker.remove();
                mMarkerMap.remove(mPointMarker);
            } else {
                mHandleMarker.remove();
                mMarkerMap.remove(mHandleMarker);
                if(mNonIncidentPolygon != null) {
                    mNonIncidentPolygon.remove();
                }
                if(mHighPolygon != null) {
                    mHighPolygon.remove();
                }
                if(mMediumPolygon != null) {
                    mMediumPolygon.remove();
                }
                if(mLowPolygon != null) {
                    mLowPolygon.remove();
                }
            }
        }

        /**
         * Adds this container's objects to the map, registers its marker for clicks and hides
         * everything at once if its layer is currently hidden, so newly plotted shapes respect an
         * earlier hideLayer call.
         */
        public void plot(GoogleMap map, boolean visible) {

            if(mIsPoint) {
                // The point marker is added with the default pin, then its icon is replaced
                // according to mShapeUse; perimeters never take this path.
                mPointMarker = map.addMarker(mPointMarkerOptions);
                if(mShapeUse == SHAPE_USE_SAFEZONE) {
                    mPointMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                } else if (mShapeUse == SHAPE_USE_OFFICIAL_UPDATE) {
                    mPointMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_action_error_red));
                    mPointMarker.setAnchor(0.5f, 0.5f);
                    mPointMarker.setFlat(true);
                } else if (mShapeUse == SHAPE_USE_UPDATE) {
                    mPointMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_action_error_dark));
                    mPointMarker.setAnchor(0.5f, 0.5f);
                    mPointMarker.setFlat(true);
                } else if (mShapeUse == SHAPE_USE_USER_LOCATION) {
                    // Any status other than "safe" or "unsafe", including unexpected strings,
                    // falls back to the unknown icon.
                    if(mUserLocation.status.equals("safe")) {
                        mPointMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_user_safe));
                    } else if (mUserLocation.status.equals("unsafe")){
                        mPointMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_user_danger));
                    } else {
                        mPointMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_user_unknown));
                    }
                }
                // Keyed by the Marker object that the map returned, which is what onMarkerClick
                // receives back.
                mMarkerMap.put(mPointMarker, this);
                if(!visible) {
                    mPointMarker.setVisible(false);
                }
            } else {

                // Each polygon is added only if its options were prepared by the constructor; for
                // an incident this gives between zero and three polygons.
                if(mNonIncidentPolygonOptions != null) {
                    mNonIncidentPolygon = map.addPolygon(mNonIncidentPolygonOptions);
                }
                if(mHighPolygonOptions != null) {
                    mHighPolygon = map.addPolygon(mHighPolygonOptions);
                }
                if(mMediumPolygonOptions != null) {
                    mMediumPolygon = map.addPolygon(mMediumPolygonOptions);
                }
                if(mLowPolygonOptions != null) {
                    mLowPolygon = map.addPolygon(mLowPolygonOptions);
                }

                // The icon is resolved at plot time from the resource id stored by the
                // constructor.
                mHandleMarkerOptions.icon(BitmapDescriptorFactory.fromResource(mHandleMarkerBitmapResource));
                mHandleMarker = map.addMarker(mHandleMarkerOptions);
                mMarkerMap.put(mHandleMarker, this);
                // The objects are added visible and then hidden, rather than created hidden, so
                // the same path works for every kind.
                if(!visible) {
                    if(mNonIncidentPolygonOptions != null) {
                        mNonIncidentPolygon.setVisible(false);
                    }
                    if(mHighPolygonOptions != null) {
                        mHighPolygon.setVisible(false);
                    }
                    if(mMediumPolygonOptions != null) {
                        mMediumPolygon.setVisible(false);
                    }
                    if(mLowPolygonOptions != null) {
                        mLowPolygon.setVisible(false);
                    }
                    mHandleMarker.setVisible(false);
                }
            }

            // Built here from all points collected in the constructor, so the bounds include every
            // vertex of every level.
            mShapeBounds = mShapeBoundsBuilder.build();
        }

        /**
         * Hides without removing, so show can restore the same objects; plot must have run before
         * either is called.
         */
        public void hide() {
            if(mIsPoint) {
                mPointMarker.setVisible(false);
            } else {
                if(mNonIncidentPolygonOptions != null) {
                    mNonIncidentPolygon.setVisible(false);
                }
                if(mHighPolygonOptions != null) {
                    mHighPolygon.setVisible(false);
                }
                if(mMediumPolygonOptions != null) {
                    mMediumPolygon.setVisible(false);
                }
                if(mLowPolygonOptions != null) {
                    mLowPolygon.setVisible(false);
                }
                mHandleMarker.setVisible(false);
            }
        }

        /**
         * Mirror of hide, used by showLayer to make every object of this container visible again.
         */
        public void show() {
            if(mIsPoint) {
                mPointMarker.setVisible(true);
            } else {
                if(mNonIncidentPolygonOptions != null) {
                    mNonIncidentPolygon.setVisible(true);
                }
                if(mHighPolygonOptions != null) {
                    mHighPolygon.setVisible(true);
                }
                if(mMediumPolygonOptions != null) {
                    mMediumPolygon.setVisible(true);
                }
                if(mLowPolygonOptions != null) {
                    mLowPolygon.setVisible(true);
                }
                mHandleMarker.setVisible(true);
            }
        }
    }

    /**
     * Resolves a tapped marker to its container through MapContents.mMarkerMap and posts a message
     * to ActivityMain on the default EventBus, chosen by the container's mShapeUse.
     */
    public static class ArcAngelMapClickListener implements GoogleMap.OnMarkerClickListener {

        MapContents mMapContents;

        /**
         * Posts to the same default bus that MapContents registers on.
         */
        private EventBus mBus = EventBus.getDefault();

        public ArcAngelMapClickListener(MapContents mapContents) {
            mMapContents = mapContents;
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            Timber.d("MARKER CLICKED");
            // Both point markers and polygon handle markers are registered in mMarkerMap by plot,
            // so either kind resolves here.
            MapShapeContainer container = mMapContents.mMarkerMap.get(marker);
            // Incidents open a status prompt; every other kind fills one MessageBottomDrawer with
            // its type and the matching entity.
            if(container.mShapeUse == MapShapeContainer.SHAPE_USE_INCIDENT) {
                //incidents trigger status prompt
                mBus.post(new ActivityMain.MessageMainActivityStatusPrompt(container.mIncident));

            } else  if(container.mShapeUse == MapShapeContainer.SHAPE_USE_UPDATE || container.mShapeUse == MapShapeContainer.SHAPE_USE_OFFICIAL_UPDATE) {
                ActivityMain.MessageBottomDrawer msg = new ActivityMain.MessageBottomDrawer();
                msg.type = ActivityMain.MessageBottomDrawer.UPDATE;
                msg.update = container.mUpdate;
                mBus.post(msg);

            } else if (container.mShapeUse == MapShapeContainer.SHAPE_USE_SAFEZONE) {
                Timber.d("safezone clicked");
                ActivityMain.MessageBottomDrawer msg = new ActivityMain.MessageBottomDrawer();
                msg.type = ActivityMain.MessageBottomDrawer.SAFEZONE;
                msg.safezone = container.mSafeZone;
                mBus.post(msg);
            } else if (container.mShapeUse == MapShapeContainer.SHAPE_USE_USER_LOCATION) {
                Timber.d("person clicked");
                ActivityMain.MessageBottomDrawer msg = new ActivityMain.MessageBottomDrawer();
                msg.type = ActivityMain.MessageBottomDrawer.USER;
                msg.userLocation = container.mUserLocation;
                mBus.post(msg);
            } else if (container.mShapeUse == MapShapeContainer.SHAPE_USE_PERIMETER) {
                Timber.d("perimeter clicked");
                ActivityMain.MessageBottomDrawer msg = new ActivityMain.MessageBottomDrawer();
                msg.type = ActivityMain.MessageBottomDrawer.PERIMETER;
                msg.perimeter = container.mPerimeter;
                mBus.post(msg);
            }

            // Returning true consumes the click, so the map's default marker behaviour such as the
            // info window does not run.
            return true;
        }
    }

    /**
     * Per-profile cache record combining the latest location, profile and locally stored photo
     * file; entries live in mUserInformationCache keyed by profile id.
     */
    public final class UserInformationCacheEntry {
        public Model.Entities_userLocation mUserLocation = null;
        public Model.Profile mProfile = null;
        public String mProfileImageUrl = null;
        public File mProfileImageFile = null;
        /**
         * Starts at the epoch so a fresh entry is always older than the 60000 ms staleness limit
         * in preCacheUserInformation.
         */
        public Date mUpdatedAt = new Date(0);


        /**
         * Created from a location when a profile id first appears on the map; the profile arrives
         * later through update(Profile).
         */
        public UserInformationCacheEntry(Model.Entities_userLocation userLocation) {
            mUserLocation = userLocation;
        }

        public UserInformationCacheEntry(Model.Profile profile) {
            mProfile = profile;
        }


        /**
         * Only replaces the location; unlike the profile update it posts no message and does not
         * touch mUpdatedAt.
         */
        public void update(Model.Entities_userLocation userLocation) {
            mUserLocation = userLocation;
        }

        /**
         * Stores the profile and, when its photo URL differs from the cached one, resolves a local
         * copy of the photo, posting MessageUserInformationUpdate when the file is ready as well
         * as once at the end.
         */
        public void update(Model.Profile profile) {
            mProfile = profile;

            boolean forceDownload = false;
            // A changed, non-null photo URL drops the cached file so the branch below resolves it
            // again; a null URL keeps the previous photo.
            if(mProfile.attributes.photo != null && !mProfile.attributes.photo.equals(mProfileImageUrl)) {
                mProfileImageUrl = mProfile.attributes.photo;
                mProfileImageFile = null;
                forceDownload = true;
            }

            // The file name is the text after the last '/', e.g. "a/b/photo.jpg" gives
            // "photo.jpg"; with no '/' the index is -1 + 1 = 0 and the whole string is used.
            if ((mProfileImageFile == null && mProfileImageUrl != null) || forceDownload) {
                //download the image.
                String fn = mProfileImageUrl.substring(mProfileImageUrl.lastIndexOf('/') + 1, mProfileImageUrl.length());

                // Files live flat in the app storage directory, so two URLs ending in the same
                // name share one file.
                File f = new File(mApp.mStorageDirName + "/" + fn);
                Timber.d("PROFILE outputfile: " + f.getAbsolutePath());
                // An existing non-empty file is reused without a download and announced straight
                // away.
                if(f.exists() && f.length() != 0) {
                    mProfileImageFile = f;
                    mBus.post(new MessageUserInformationUpdate(mProfile.id));
                } else {
                    Timber.d("PROFILE actually downloading");
                    // Ion writes the download to f asynchronously; the callback stores the file
                    // and posts again so listeners can redraw with the photo.
                    Ion.with(mApp)
                            .load(mProfileImageUrl)
                            .setLogging("ION", Log.DEBUG)
                            .write(f)
                            .setCallback(new FutureCallback<File>() {
                                @Override
                                public void onCompleted(Exception e, File f) {
                                    // Runs for both success and failure, since the exception
                                    // argument is not examined.
                                    mProfileImageFile = f;
                                    mBus.post(new MessageUserInformationUpdate(mProfile.id));
                                }
                            });
                }
            }

            mUpdatedAt = new Date(System.currentTimeMillis());
            // Posted on every profile update, even when only the photo is still downloading.
            mBus.post(new MessageUserInformationUpdate(mProfile.id));

        }
    }












    /*')        '')))))))))'  )''')''')')))))))')')
    '                                        '
    '      Member Variables                  '
    '                                        '
    '                                        '
   ')))))))))))))          ())))))))))''')'''((*/

    private HashMap<Float, HashMap<String, MapShapeContainer>> mZindex = new HashMap<Float, HashMap<String, MapShapeContainer>>();

    /**
     * mZindex and this map share the same z keys: mZindex groups plotted containers by layer, this
     * records whether a layer is shown, and plot reads it for new shapes.
     */
    private HashMap<Float, Boolean> mLayerVisibilities = new HashMap<Float, Boolean>();

    /**
     * Registered in the constructor so onEventMainThread receives API responses.
     */
    private EventBus mBus = EventBus.getDefault();

    /**
     * Provides the storage directory, API client and organization manager used by the cache code.
     */
    private ArcAngel mApp;

    /**
     * Union of the bounds of all plotted valid shapes; stays null until updateMap has plotted at
     * least one shape.
     */
    private LatLngBounds mAllShapesBounds = null;

    /**
     * Keys currently drawn and still present in the latest batch; updateWith compares the next
     * batch against these keys.
     */
    private HashMap<String, MapShapeContainer> mMappedAndValidShapes = new HashMap<String, MapShapeContainer>();

    /**
     * Drawn shapes whose keys vanished from the latest batch; updateMap removes them from the map
     * and empties this map.
     */
    private HashMap<String, MapShapeContainer> mMappedAndInvalidShapes = new HashMap<String, MapShapeContainer>();

    /**
     * New keys from the latest batch that updateMap still has to plot; it is cleared at the start
     * of every updateWith.
     */
    private HashMap<String, MapShapeContainer> mShapesAwaitingPlotting = new HashMap<String, MapShapeContainer>();

    /**
     * Filled by plot and emptied by remove, so the click listener only finds containers that are
     * on the map.
     */
    private HashMap<Marker, MapShapeContainer> mMarkerMap = new HashMap<Marker, MapShapeContainer>();

    /**
     * Survives initialize, so profile data and photos stay cached across map resets.
     */
    private HashMap<String, UserInformationCacheEntry> mUserInformationCache = new HashMap<String, UserInformationCacheEntry>();

    /**
     * Together these throttle users-in-event requests: a new request for stale profiles waits
     * until the previous one finished or started more than 10000 ms ago.
     */
    private boolean mUsersInEventQueryInFlight = false;
    private Date mUsersInEventQueryStartTime = new Date(0);
    //TODO: clearing this hash table properly is crucial as if it is not cleared,
    //      event information will NEVER flow. If there is an error event, this
    //      needs to be cleared. 
    private HashSet<String> mUsersInEventQueryInFlightEvents = new HashSet<String>();


    /*'      ++++++++++++++ -- ++++++++++++++++++++++++++++
    '      +                                             +
    '      +     Constructors                            +
    '      ++++++++++++++ -- ++++++++++++++++++++++++++++*/

    public MapContents(ArcAngel app) {
        // Registration makes onEventMainThread receive users-in-event responses from the bus.
        mBus.register(this);
        mApp = app;


        // Seven layers are registered, one per z constant; layer lookups later unbox or
        // dereference these entries, so a container's mZ must be one of them.
        mZindex.put(Z_USER_MARKER, new HashMap<String, MapShapeContainer>());
        mZindex.put(Z_UPDATE, new HashMap<String, MapShapeContainer>());
        mZindex.put(Z_SAFEZONE, new HashMap<String, MapShapeContainer>());
        mZindex.put(Z_HIGH_INCIDENT, new HashMap<String, MapShapeContainer>());
        mZindex.put(Z_MEDIUM_INCIDENT, new HashMap<String, MapShapeContainer>());
        mZindex.put(Z_LOW_INCIDENT, new HashMap<String, MapShapeContainer>());
        mZindex.put(Z_PERIMETER, new HashMap<String, MapShapeContainer>());

        // All layers start visible, so shapes plotted before any hideLayer call are shown.
        mLayerVisibilities.put(Z_USER_MARKER, true);
        mLayerVisibilities.put(Z_UPDATE, true);
        mLayerVisibilities.put(Z_SAFEZONE, true);
        mLayerVisibilities.put(Z_HIGH_INCIDENT, true);
        mLayerVisibilities.put(Z_MEDIUM_INCIDENT, true);
        mLayerVisibilities.put(Z_LOW_INCIDENT, true);
        mLayerVisibilities.put(Z_PERIMETER, true);


    }

    /**
     * Resets all shape tracking and layer visibility to the constructor's state, so the next
     * updateWith treats every entity as new; the user information cache, query flags and
     * mAllShapesBounds are left as they were.
     */
    public void initialize() {
        mMappedAndInvalidShapes.clear();
        mShapesAwaitingPlotting.clear();
        mMappedAndValidShapes.clear();
        mMarkerMap.clear();
        mLayerVisibilities.clear();
        mLayerVisibilities.put(Z_USER_MARKER, true);
        mLayerVisibilities.put(Z_UPDATE, true);
        mLayerVisibilities.put(Z_SAFEZONE, true);
        mLayerVisibilities.put(Z_HIGH_INCIDENT, true);
        mLayerVisibilities.put(Z_MEDIUM_INCIDENT, true);
        mLayerVisibilities.put(Z_LOW_INCIDENT, true);
        mLayerVisibilities.put(Z_PERIMETER, true);
        mZindex.clear();
        mZindex.put(Z_USER_MARKER, new HashMap<String, MapShapeContainer>());
        mZindex.put(Z_UPDATE, new HashMap<String, MapShapeContainer>());
        mZindex.put(Z_SAFEZONE, new HashMap<String, MapShapeContainer>());
        mZindex.put(Z_HIGH_INCIDENT, new HashMap<String, MapShapeContainer>());
        mZindex.put(Z_MEDIUM_INCIDENT, new HashMap<String, MapShapeContainer>());
        mZindex.put(Z_LOW_INCIDENT, new HashMap<String, MapShapeContainer>());
        mZindex.put(Z_PERIMETER, new HashMap<String, MapShapeContainer>());
    }

    /**
     * Returns null until updateMap has plotted a shape; otherwise the union of all shape bounds
     * widened to contain the user's position.
     */
    public LatLngBounds getBoundsForZoom(Location userLocation) {
        LatLng userLoc;
        if(mAllShapesBounds == null) {
            return null;
        }
        userLoc = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
        return mAllShapesBounds.including(userLoc);
    }

    /**
     * Does nothing before any shape has been plotted, which avoids passing null bounds to the
     * camera factory.
     */
    public void zoomToBounds(Location userLocation, GoogleMap map) {
        if(mAllShapesBounds != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(getBoundsForZoom(userLocation), 10));
        }
    }

    /**
     * Zooms to one plotted shape by key; a key that is not plotted, or a failure inside the
     * container call, ends in the caught NullPointerException and the camera does not move.
     */
    public void zoomToBounds(String shapeKey, Location userLocation, GoogleMap map) {
        if(map == null) {
            Timber.d("map null");
        }
        try {
            mMappedAndValidShapes.get(shapeKey).zoomToBounds(userLocation, map);
        } catch (NullPointerException e) {
            //do nothing as we had an NPE
        }
    }


    /**
     *
     * @param incident the incident to get a unique hash for.
     *
     * @return the hash for an incident.
     */
    private long buildIncidentGeoHash(Model.Entities_incident incident) {
        // Each level contributes 0 when absent; a level is hashed whenever its geometry and type
        // exist, even if the type is not "Polygon" and so is not drawn.
        long h = 0;
        long m = 0;
        long l = 0;

        if(incident.highGeometry != null && incident.highGeometry.type != null) {
            h = incident.highGeometry.geohash();
        }

        if (incident.mediumGeometry != null && incident.mediumGeometry.type != null) {
            m = incident.mediumGeometry.geohash();
        }

        if (incident.lowGeometry != null && incident.lowGeometry.type != null) {
            l = incident.lowGeometry.geohash();
        }


        // Folding the three level hashes into one long lets the incident key change whenever any
        // level's geometry changes.
        return Hasher.hash3longs(h, m, l);
    }

    /**
     * @param items the Collection of Entities
     * @return true if the current shapeObjects were different than the new
     * collection.
     */
    public boolean updateWith(Model.Entities items) {
        // Rebuilds the shapes for a batch and sorts their keys against the plotted ones without
        // touching the map. Returns true when updateMap has something to plot or remove, or when a
        // pending update was flagged.
        boolean pendingIncidentUpdates = false;

        // The awaiting set is rebuilt from the whole batch each call; anything not yet plotted
        // from an earlier call is discarded.
        mShapesAwaitingPlotting.clear();
        String shapeKey;

        // Perimeter ids referenced by incidents; those perimeters are then not drawn separately,
        // so this must be filled before the perimeter loop.
        HashSet<String> perimetersWithDerivedIncidents = new HashSet<String>();



        // Keys embed every attribute that should force a redraw, so an unchanged entity yields the
        // same key and stays on the map while a changed one is replaced.
        for (Model.Entities_incident incident : items.incidents) {
            // A failure anywhere for one incident skips its remaining updates and its own shape,
            // but the loop continues with the next incident.
            try {
                //create a geospatial hash
                int unrejectedCount = 0;
                for(Model.Entities_incidentUpdate update : incident.updates) {
                    // An update with non-empty rejectedBy and empty approvedBy gets no shape and
                    // does not count toward unrejectedCount.
                    if(update.rejectedBy != null && !update.rejectedBy.equals("") && (update.approvedBy == null || update.approvedBy.equals(""))) {
                        if ((update.rejectedBy != null && !update.rejectedBy.equals("")) || (update.approvedBy != null && !update.approvedBy.equals(""))) {
                            continue;
                        }
                        Timber.d("Pending Incident Update");
                        pendingIncidentUpdates = true;
                        continue;
                    }

                    // Approval, rejection, visibility and geometry are part of the key, so e.g.
                    // approving an update changes its key and swaps its shape.
                    shapeKey = incident.id + "_" + update.id + "_" +
                            update.approvedBy + "_" + update.rejectedBy + "__" +
                            update.isPublic + "_" +
                            update.geometry.geohash();


                    mShapesAwaitingPlotting.put(shapeKey, new MapShapeContainer(incident, update));
                    // The key is written back onto the entity for code outside this class.
                    update.finalGeoHash = shapeKey;
                    unrejectedCount += 1;
                }



                long incidentGeoHash = buildIncidentGeoHash(incident);
                // unrejectedCount is in the key, so adding or dropping a drawn update makes the
                // incident shape itself be replaced too.
                shapeKey = incident.id + "_" +
                        incident.status + "_" + incident.label + "_" +
                        unrejectedCount + "_" + incidentGeoHash;

                // The incident container is created after its updates, so an exception from an
                // update leaves the incident undrawn in this batch.
                mShapesAwaitingPlotting.put(shapeKey, new MapShapeContainer(incident));

                //for each incident, grab the perimeters it was derived from
                if(incident.affectedPerimeters != null) {
                    // Collected so perimeters already represented by an incident are flagged
                    // rather than drawn.
                    for (Model.AffectedPerimeter affectedPerimeter : incident.affectedPerimeters) {
                        perimetersWithDerivedIncidents.add(affectedPerimeter.perimeterId);
                    }
                }

                // Set only after the incident shape was created without an exception.
                incident.finalGeoHash = shapeKey;

            } catch (IllegalStateException e) {

                Timber.e(e.getMessage());
            } catch (IllegalArgumentException e) {
                Timber.e(e.getMessage());
            }
        }


        // Parent safezone ids of safezones in items.safezones; org safezones in this set are not
        // drawn, so this loop must run before the org loop.
        HashSet<String> derivedIncidentSafezones = new HashSet<String>();
        if(!items.safezones.isEmpty()) {
            for (Model.Entities_safezone safezone : items.safezones) {
                // Inactive safezones are drawn only for users who can manage them.
                if (!safezone.isActive && !safezone.canManage) {
                    continue;
                }

                try {
                    // isActive is in the key, so toggling a safezone replaces its shape and with
                    // it the active or inactive stroke colour.
                    shapeKey = safezone.id + "_" + safezone.isActive + "_" + safezone.geometry.geohash();
                    mShapesAwaitingPlotting.put(shapeKey, new MapShapeContainer(safezone));
                    safezone.finalGeoHash = shapeKey;

                    //track derived zones
                    if (safezone.parentSafezone != null && !safezone.parentSafezone.equals("")) {
                        // An empty parent id is treated the same as none.
                        derivedIncidentSafezones.add(safezone.parentSafezone);
                    }

                } catch (IllegalStateException e) {
                    Timber.e(e.getMessage());
                } catch (IllegalArgumentException e) {
                    Timber.e(e.getMessage());
                }
            }
        }

        // Org safezones follow the same visibility rule, but a safezone that is another safezone's
        // parent is only flagged as derivedInIncident and not drawn.
        if(items.orgSafezones != null) {
            for (Model.Entities_safezone safezone : items.orgSafezones) {
                Timber.d("adding orgSafezone: " + safezone.label);
                if (!safezone.isActive && !safezone.canManage) {
                    Timber.d("cannot manage safezone: " + safezone.label);
                    continue;
                }

                try {
                    shapeKey = safezone.id + "_" + safezone.isActive + "_" + safezone.geometry.geohash();
                    // Example: if safezone B lists A as parentSafezone, org safezone A is flagged
                    // instead of drawn, leaving B on the map.
                    if(derivedIncidentSafezones.contains(safezone.id)) {
                        safezone.derivedInIncident = true;
                    } else {
                        mShapesAwaitingPlotting.put(shapeKey, new MapShapeContainer(safezone));
                    }
                    // The key is recorded even for flagged zones that were not drawn.
                    safezone.finalGeoHash = shapeKey;
                } catch (IllegalStateException e) {
                    Timber.e(e.getMessage());
                } catch (IllegalArgumentException e) {
                    Timber.e(e.getMessage());
                }
            }
        }




        // Perimeters referenced by an incident's affectedPerimeters are flagged instead of drawn;
        // all others become polygon containers.
        if(items.orgPerimeters != null) {
            for(Model.Entities_perimeter perimeter : items.orgPerimeters) {
                try {
                    shapeKey = perimeter.id +"_" + perimeter.geometry.geohash();
                    // Relies on perimetersWithDerivedIncidents having been filled by the incident
                    // loop above.
                    if(perimetersWithDerivedIncidents.contains(perimeter.id)) {
                        perimeter.derivedInIncident = true;
                    } else {
                        mShapesAwaitingPlotting.put(shapeKey, new MapShapeContainer(perimeter));
                    }
                    perimeter.finalGeoHash = shapeKey;
                } catch (IllegalStateException e) {
                    Timber.e(e.getMessage());
                } catch (IllegalArgumentException e) {
                    Timber.e(e.getMessage());
                }
            }
        }

        //TODO: inactive user locations - only display if they are emergency locations
        if (items.userLocations != null) {
            // Each location's key combines installation id, status and position, so a move or a
            // status change redraws its marker.
            for (Model.Entities_userLocation userLocation : items.userLocations) {
                try {
                    // Keyed by installation, so one profile on several installations can have
                    // several markers.
                    shapeKey = userLocation.installationId +"_"+userLocation.status + "_" + userLocation.position.geohash();
                    userLocation.position.getCoordinatesAsPoint();
                    mShapesAwaitingPlotting.put(shapeKey, new MapShapeContainer(userLocation));
                    userLocation.finalGeoHash = shapeKey;
                } catch (IllegalStateException e) {
                    Timber.e(e.getMessage());
                } catch (IllegalArgumentException e) {
                    Timber.e(e.getMessage());
                }
            }

            // Runs only when the batch carries user locations, and only after their containers
            // were created.
            preCacheUserInformation(items.userLocations, items.incidents);

        }

        //the intersection of mappedKeys and shapesAwaitingPlotting are the ones that stay where they are and we just
        //avoid plotting them on the map.
        Set<String> mappedAndValidKeys = mMappedAndValidShapes.keySet();
        // With plotted keys {A,B} and new keys {B,C}: the intersection {B} is kept, the symmetric
        // difference is {A,C}, A moves to invalid and C stays awaiting plotting.
        Set<String> shapesAwaitingPlottingKeys = mShapesAwaitingPlotting.keySet();


        Sets.SetView<String> toKeepInValid = Sets.intersection(mappedAndValidKeys, shapesAwaitingPlottingKeys);

        //the symmetric difference between the mapped and shapesAwaitingPlotting gives us the shapes that changed positions
        Sets.SetView<String> difference = Sets.symmetricDifference(mappedAndValidKeys, shapesAwaitingPlottingKeys);


        //get the difference that was in the mapped shapes, which we can discard.
        Sets.SetView<String> toMoveToInvalid = Sets.intersection(difference, mappedAndValidKeys);

        //get the difference that was in the shapes awaiting plotting, which we will leave in shapes awaiting plotting.
        Sets.SetView<String> toPlot = Sets.intersection(difference, shapesAwaitingPlottingKeys);


        //move the keys we are replacing to invalid
        ArrayList<String> keys = new ArrayList<String>();
        String k;
        // The SetViews are live views over the maps' key sets, so the keys are copied into a list
        // before the maps they view are changed below.
        for(Iterator<String> iter = toMoveToInvalid.iterator(); iter.hasNext();) {
            k = iter.next();
            keys.add(k);
        }
        // Invalid shapes stay on the map until updateMap removes them.
        for(Iterator<String> iter = keys.iterator(); iter.hasNext();) {
            String key = iter.next();
            mMappedAndInvalidShapes.put(key, mMappedAndValidShapes.get(key));
            mMappedAndValidShapes.remove(key);
        }

        //update our intersection sets
        for(Iterator<String> iter = toKeepInValid.iterator(); iter.hasNext();) {
            // Kept keys refresh their entity references and leave the awaiting set, so updateMap
            // will not draw them a second time.
            String key = iter.next();
            //grab the existing shape.
            mMappedAndValidShapes.get(key).updateMapShapeContainer(mShapesAwaitingPlotting.get(key));
            mShapesAwaitingPlotting.remove(key);
        }

        // The counts logged here are what the return value is based on: any shape left to plot or
        // remove, or a pending update, means updateMap should run.
        Timber.d("Shapes awaiting plotting: %d\tMapped and Valid: %d\tMapped And Invalid: %d",
                mShapesAwaitingPlotting.keySet().size(), mMappedAndValidShapes.keySet().size(), mMappedAndInvalidShapes.keySet().size());

        //what is left in shapeAwaitingPlotting or mappedAndInvalid needs to get removed from the map or plotted.
        return (mShapesAwaitingPlotting.keySet().size() > 0 || mMappedAndInvalidShapes.keySet().size() > 0 || pendingIncidentUpdates);
    }


    /**
     * create requests for user information for all user locations. update the necessary information
     * when requests return.
     *
     * we will only update user information if user locations have been added, or if profiles are
     * stale and we have not made a fresh request in the last 10 seconds.
     *
     * @param userLocations the user locations featured in the timeframe/bboox that we want to
     *                      cache information locally
     */
    private void preCacheUserInformation(ArrayList<Model.Entities_userLocation> userLocations, ArrayList<Model.Entities_incident> incidents) {
        // A profile id seen for the first time always triggers a request; known entries older than
        // 60000 ms trigger one only when the throttle allows.
        boolean updateUserProfiles = false;
        boolean staleUserProfiles = false;
        // Also refreshes the location held by every known entry.
        for(Model.Entities_userLocation userLocation : userLocations) {
            // The new entry holds only the location; its profile arrives through updateUserCache
            // when the API answers.
            if(!mUserInformationCache.containsKey(userLocation.profileId)) {
                mUserInformationCache.put(userLocation.profileId, new UserInformationCacheEntry(userLocation));
                updateUserProfiles = true;
            } else {
                // Example: an entry updated at t=0 is stale at t=61000; its mUpdatedAt is reset at
                // once so the next batch does not count it stale again.
                if(System.currentTimeMillis() - mUserInformationCache.get(userLocation.profileId).mUpdatedAt.getTime() > 60000) {
                    //update information from profile in 60 seconds
                    mUserInformationCache.get(userLocation.profileId).mUpdatedAt.setTime(System.currentTimeMillis());
                    staleUserProfiles = true;
                }
                mUserInformationCache.get(userLocation.profileId).update(userLocation);

            }
        }

        // Example: a request started at t=55000 and still in flight blocks stale refreshes until
        // after t=65000, while a new profile id triggers a request regardless.
        if(updateUserProfiles || (staleUserProfiles && (!mUsersInEventQueryInFlight ||
                mUsersInEventQueryStartTime.before(new Date(System.currentTimeMillis() - 10000))))) {
            // The flag and start time feed the throttle above; the flag is cleared by
            // onEventMainThread once every requested incident has answered.
            mUsersInEventQueryInFlight = true;
            mUsersInEventQueryStartTime = new Date(System.currentTimeMillis());
            // Ids from an earlier, unfinished round are dropped, so late answers to it no longer
            // count toward clearing the flag.
            mUsersInEventQueryInFlightEvents.clear();

            // One users-in-event request per incident in the batch; with no incidents, nothing is
            // requested and the flag stays set until a request started more than 10000 ms ago no
            // longer blocks.
            for(Model.Entities_incident incident : incidents) {
                mApp.mApiClient.getUsersInEvent(incident.id);
                mUsersInEventQueryInFlightEvents.add(incident.id);
            }
        }


    }


    /**
     * Delivered on the main thread by the EventBus naming convention; every response counts toward
     * finishing the round, even a failed one.
     */
    public void onEventMainThread(Client.ApiMessageUsersInEvent msg) {
        // Answers for ids not in the current round are ignored for the in-flight bookkeeping but
        // still merge their profiles below.
        if(mUsersInEventQueryInFlightEvents.contains(msg.mEventId)) {
            mUsersInEventQueryInFlightEvents.remove(msg.mEventId);
        }

        // The in-flight flag drops only when every requested incident has answered.
        if(mUsersInEventQueryInFlightEvents.size() == 0) {
            mUsersInEventQueryInFlight = false;
        }

        // Only successful responses carry profiles to merge into the cache.
        if(msg.mSuccess) {
            for(Model.Profile profile : msg.mUsers) {
                updateUserCache(profile);
            }
        }
    }


    /**
     * Returns null for a profile id never seen in a batch or response.
     */
    public UserInformationCacheEntry getUserInformationCachEntry(String profileId) {
        return mUserInformationCache.get(profileId);
    }

    /**
     * Trims the profile's organizations to those known to the organization manager, then creates
     * or updates the cache entry, which may start a photo download.
     */
    public void updateUserCache(Model.Profile profile) {
        Timber.d("PROFILE got message");
        //optimize the orgs to the orgs we are associated with.
        if(profile.organizations != null) {
            // The profile object itself is changed, so any other holder of it also sees the
            // trimmed list.
            ArrayList<String> orgsToDisplay = new ArrayList<String>();
            for(String orgId : profile.organizations) {
                if(mApp.mOrganizationManager.contains(orgId)) {
                    orgsToDisplay.add(orgId);
                }
            }
            profile.organizations = orgsToDisplay; //<--- only display orgs that we are involved with
        }
        // Profiles that arrive without a prior location still get an entry.
        if(!mUserInformationCache.containsKey(profile.id)) {
            mUserInformationCache.put(profile.id, new UserInformationCacheEntry(profile));
        }

        // Called even for a new entry, so its photo is resolved and a MessageUserInformationUpdate
        // is posted.
        mUserInformationCache.get(profile.id).update(profile);
    }



    /**
     * Applies the sets prepared by updateWith: removes invalid shapes from the map and their
     * layers, plots awaiting shapes into their layers, then recomputes the bounds of everything
     * drawn.
     */
    public void updateMap(GoogleMap map) {
        //clear our invalid entries.
        if(mMappedAndInvalidShapes.keySet() == null) {
            Timber.d("keyset null");
        } else if(mMappedAndInvalidShapes.keySet().size() == 0) {
            Timber.d("keyset 0 length");
        }
        // The keys are copied first because the loop removes entries from the map it would
        // otherwise iterate.
        if (mMappedAndInvalidShapes.keySet() != null && mMappedAndInvalidShapes.keySet().size() > 0) {
            ArrayList<String> keys = new ArrayList<String>();
            for (String k : mMappedAndInvalidShapes.keySet()) {
                keys.add(k);
            }

            MapShapeContainer invalidShape;
            float z;
            // Each invalid shape is dropped from its layer using its own z, then its map objects
            // and marker registration are removed.
            for (String key : keys) {
                //remove shape from the specized hashmap for this zindex.
                invalidShape = mMappedAndInvalidShapes.get(key);
                z = invalidShape.getZ();
                mZindex.get(z).remove(key);
                mMappedAndInvalidShapes.get(key).remove();
                mMappedAndInvalidShapes.remove(key);
            }
        }

        //add the shapes.
        float z;
        boolean visible;
        // Each new shape is plotted with its layer's current visibility, then recorded as valid
        // and filed under its z layer for hideLayer and showLayer.
        for(String key : mShapesAwaitingPlotting.keySet()) {
            z = mShapesAwaitingPlotting.get(key).getZ();
            // Unboxing requires the shape's z to be a registered layer key.
            visible = mLayerVisibilities.get(z);
            mShapesAwaitingPlotting.get(key).plot(map, visible);
            mMappedAndValidShapes.put(key, mShapesAwaitingPlotting.get(key));
            mZindex.get(z).put(key, mShapesAwaitingPlotting.get(key));
        }
        // Cleared after plotting so a second updateMap call without a new updateWith draws nothing
        // twice.
        mShapesAwaitingPlotting.clear();

        //compute the bounds of all shapes.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean build = false;
        // Each valid shape's bounds come from its plot call; their corners are folded into one
        // builder.
        for(String key : mMappedAndValidShapes.keySet()) {
           build = true;
            builder.include(mMappedAndValidShapes.get(key).mShapeBounds.northeast);
            builder.include(mMappedAndValidShapes.get(key).mShapeBounds.southwest);
        }
        // With no valid shapes the previous bounds are kept, since a builder with no points cannot
        // be built.
        if(build) {
            mAllShapesBounds = builder.build();
        }
    }



    /**
     * Records the layer as hidden first so shapes plotted into it later start hidden, then hides
     * every container already in it; layerZ must be one of the registered z values.
     */
    public void hideLayer(Float layerZ) {
        mLayerVisibilities.put(layerZ, false);
        for(String key : mZindex.get(layerZ).keySet()) {
            mZindex.get(layerZ).get(key).hide();
        }
    }

    /**
     * Same as hideLayer in reverse; the float argument autoboxes to the same Float key, so either
     * method can address any registered layer.
     */
    public void showLayer(float layerZ) {
        mLayerVisibilities.put(layerZ, true);
        for(String key : mZindex.get(layerZ).keySet()) {
            mZindex.get(layerZ).get(key).show();
        }
    }

}
