// Stand-in for the Google Maps Android API (no map renderer can run here): a plain Fragment with a
// blank view. getMapAsync hands over its GoogleMap on the main looper once the fragment is resumed.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<OnMapReadyCallback>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        deliverPendingCallbacks();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mPendingCallbacks.add(callback);
        if (isResumed()) {
            deliverPendingCallbacks();
        }
    }

    private void deliverPendingCallbacks() {
        for (final OnMapReadyCallback callback : mPendingCallbacks) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(mMap);
                }
            });
        }
        mPendingCallbacks.clear();
    }
}
