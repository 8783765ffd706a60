/*
 * Displays one image full screen. The image URL arrives as a sticky MessageImage on the default
 * EventBus, which an incident update row posts before navigating here. Registration happens in
 * onResume and ends in onPause, so the most recent image is delivered again on every resume. Each
 * delivery shows the spinner, fetches and downscales the bitmap with Ion, then hides the spinner
 * and sets the bitmap.
 */
package com.tallabex.arcangel;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import de.greenrobot.event.EventBus;

import timber.log.Timber;

public class FragmentImageView extends Fragment {
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentImageView.
     */
    public static FragmentImageView newInstance(String param1, String param2) {
        FragmentImageView fragment = new FragmentImageView();

        return fragment;
    }
    /**
     * Default bus shared with the rest of the app, which is where MessageImage is posted sticky.
     */
    private EventBus mBus = EventBus.getDefault();
    private View mRootView = null;

    public FragmentImageView() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_image_view, container, false);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ProgressBar) mRootView.findViewById(R.id.fragment_image_progress)).setVisibility(View.INVISIBLE);
        // registerSticky hands over the last sticky MessageImage right away, so an image posted
        // before this fragment resumed is still loaded.
        mBus.registerSticky(this);
    }

    @Override
    public void onPause(){
        // Unregisters while paused, so a later MessageImage waits as a sticky event until the next
        // resume.
        mBus.unregister(this);
        super.onPause();
    }

    public void onEventMainThread(final MessageImage msg){
        final ProgressBar spinner = (ProgressBar) mRootView.findViewById(R.id.fragment_image_progress);
        spinner.setVisibility(View.VISIBLE);
        Timber.d("FragmentImageView onEventMainThread");
        final ImageView view = (ImageView) mRootView.findViewById(R.id.fragment_image_view);
        // The bitmap is scaled to fit inside 2048x2048 with its aspect ratio kept. For example, a
        // 4000x3000 source comes back at about 2048x1536.
        Ion.with(this)
                .load(msg.mUrl)
                .setLogging("ION", Log.DEBUG)
                .withBitmap()
                .resize(2048, 2048)
                .centerInside()
                .asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, final Bitmap result) {
                        Timber.d("resized");
                        if(e!=null){
                            //failed
                            Timber.e(e.getMessage());
                        }
                        else {
                            Timber.d("resized it: "+result.getWidth()+" "+result.getHeight());
                        }
                        // The spinner is hidden and the bitmap set in either outcome; on error
                        // only the message is logged.
                        spinner.setVisibility(View.INVISIBLE);
                        view.setImageBitmap(result);
                    }
                });
    }

    /**
     * Carries the URL of the image to show. A post replaces the previous sticky instance.
     */
    public static class MessageImage{
        public String mUrl;
        public MessageImage(String url){
            mUrl = url;
        }
    }

}
