/*
 * Plays a video whose address is read from the fragment arguments under the key named by
 * R.string.key_pushcontent. The layout is inflated in onCreateView, and onActivityCreated then
 * finds the VideoView, attaches a MediaController and sets the URI, so this setup needs the view
 * to exist first. setMenuVisibility pauses playback and detaches the controller when the fragment
 * is hidden, and sets a controller again when it is shown.
 */
package com.sollario.infinity.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.sollario.infinity.R;

public class VideoFragment extends Fragment {
	private VideoView mVideo;
	private MediaController mMediaController;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.video_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String videoUrl = getArguments().getString(
				getString(R.string.key_pushcontent));
		mVideo = (VideoView) getView().findViewById(
				R.id.video_fragment_videoview);

		mMediaController = new MediaController(getActivity());
		mMediaController.setMediaPlayer(mVideo);
		mVideo.setVideoURI(Uri.parse(videoUrl));
		mVideo.setMediaController(mMediaController);
		mVideo.requestFocus();
	}

	@Override
	public void setMenuVisibility(boolean menuVisibility) {
		super.setMenuVisibility(menuVisibility);
		// mVideo stays null until onActivityCreated runs, so earlier calls only reach the
		// superclass.
		if (mVideo != null) {
			if (!menuVisibility) {
				mVideo.pause();
				mVideo.setMediaController(null);
			} else {
				if (mMediaController != null) {
					mMediaController = new MediaController(getActivity());
					mMediaController.setMediaPlayer(mVideo);
				}
				mVideo.setMediaController(mMediaController);
			}
		}

	}
}
