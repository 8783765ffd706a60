/*
 * Plays a video file handed over EventBus in a VideoView with a media controller. The fragment
 * listens only between onResume and onPause, takes MessageVideo as a sticky event, and stops
 * playback and drops focus when paused.
 */
package com.tallabex.arcangel;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import de.greenrobot.event.EventBus;

import java.io.File;

import timber.log.Timber;

public class FragmentVideoView extends Fragment {
	private View mRootView;
	private VideoView mVideoView;
	private EventBus mBus = EventBus.getDefault();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_video_view, container, false);
		return mRootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mVideoView = (VideoView) mRootView.findViewById(R.id.fragment_video_view);
		mVideoView.setMediaController(new MediaController(getActivity()));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Sticky registration also delivers a MessageVideo posted before this fragment resumed.
		mBus.registerSticky(this);
	}

	@Override
	public void onPause() {
		mBus.unregister(this);

		// mVideoView is set in onActivityCreated, which runs before any pause.
		mVideoView.stopPlayback();
		mVideoView.clearFocus();

		super.onPause();
	}

	public void onEventMainThread(MessageVideo msg) {
		// The sticky event is removed first, so a later resume does not replay the same video.
		mBus.removeStickyEvent(msg);
		Timber.d("FragmentVideoView onEventMainThread " + msg.mFile.getPath());
		mVideoView.setVideoURI(Uri.parse(msg.mFile.getPath()));
		mVideoView.requestFocus();
		mVideoView.start();
	}
	public static class MessageVideo {
		public File mFile;

		public MessageVideo(File file) {
			mFile = file;
		}
	}
}
