/*
 * Plays a video either from a URL in a VideoView or from an HTML snippet in a WebView, depending
 * on the "url" and "value" arguments. onCreateView picks one view and, on the URL path, hides the
 * WebView and drops its reference, so lifecycle and full-screen code act only on the view still
 * referenced. Landscape orientation, at creation or on a configuration change, hides the action
 * bar and sets the window's full-screen flag; portrait and onPause undo both. onResume and onPause
 * forward to the WebView and start or pause the video.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

public class VideoFragment extends AbstractBaseFragment {

	private String mVideoTitle;
	private VideoView mVideoView;
	private WebView mWebView;
	private MediaController mMediaController;
	
	/**
	 * The returned fragment has no arguments; onCreateView reads getArguments() directly, so the
	 * caller must set a bundle with "url" or "value" and "title".
	 */
	public static VideoFragment newInstance() {
		VideoFragment fragment = new VideoFragment();
		@SuppressWarnings("unused") // suppress compiler warning for unused variable
		Bundle args = new Bundle();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		@SuppressWarnings("unused") // suppress compiler warning for unused variable
		String id = getArguments().getString("id");
		String videoUrl = getArguments().getString("url");	
		String html = getArguments().getString("value");	
		mVideoTitle = getArguments().getString("title");
		View view = inflater.inflate(R.layout.fragment_video, container, false);
		mVideoView = (VideoView) view.findViewById(R.id.videoView);
		mWebView = (WebView) view.findViewById(R.id.webView);
		// A non-empty URL selects the video path; otherwise the "value" HTML is loaded, wrapped in
		// a body even when it is null.
		if (!TextUtils.isEmpty(videoUrl) && mVideoView != null) {
			mWebView.setVisibility(View.GONE);
			// Nulling the field makes onResume, onPause and the full-screen methods skip the
			// WebView.
			mWebView = null;
			setupVideoView(videoUrl);
		} else {
			setupWebView(html);
		}
		// onConfigurationChanged only fires on a change, so a view created already in landscape
		// enters full screen here.
		if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			enterFullScreen();
		}
		MesseFrankfurtApp app = getFairApp();
		if (app != null && !app.isNetworkAvailable() && getActivity() instanceof MainActivity) {
			// The notice is posted through the VideoView 500 ms later, so this step needs that
			// view to exist even on the HTML path.
			mVideoView.postDelayed(new Runnable() {
				@Override
				public void run() {
					((MainActivity) getActivity()).showNotification(getString(R.string.no_network));
				}
			}, 500L);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mWebView != null) {
			mWebView.onResume();
		}
		// Also starts the video on the first resume; onPrepared starts it again once the player is
		// ready.
		if (mVideoView != null && !mVideoView.isPlaying()) {
			mVideoView.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mWebView != null) {
			mWebView.onPause();
		}
		if (mVideoView != null && mVideoView.isPlaying()) {
			mVideoView.pause();
		}
		// Leaving the screen restores the action bar and clears the full-screen flag even while
		// still in landscape.
		exitFullScreen();
	}

	/**
	 * Sets up the webview with the proper arguments for the passed html snippet
	 * 
	 * @param html
	 */
	private void setupWebView(String html) {
        // Zero margin and padding on the body keep the embedded player flush with the WebView
        // edges.
        html = "<html><body style='margin:0 auto;padding:0 auto;'>" + html + "</body></html>";
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadData(html, "text/html", "UTF-8");
	}
	
	/**
	 * Sets up the videoView with the proper arguments for the passed url
	 *
	 * @param videoUrl
	 */
	private void setupVideoView(String videoUrl) {
		mVideoView.setVisibility(View.VISIBLE);
		mVideoView.setVideoURI(Uri.parse(videoUrl));
		mMediaController = new MediaController(getActivity());

		mVideoView.setMediaController(mMediaController);
		mVideoView.setKeepScreenOn(true);
		// Playback begins automatically once the player has prepared the stream.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mVideoView.start();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Orientations other than portrait and landscape leave the full-screen state unchanged.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			exitFullScreen();
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			enterFullScreen();
		}
		super.onConfigurationChanged(newConfig);
	}

	private void enterFullScreen() {
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).showActionBar(false);
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (mWebView != null) {
				// Only the WebView is resized to fill its parent; the VideoView keeps its layout.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				mWebView.setLayoutParams(params);
			}
		}
	}

	private void exitFullScreen() {
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).showActionBar(true);
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (mWebView != null) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				mWebView.setLayoutParams(params);
			}
		}
	}

	/**
	 * @return Title of this fragment
	 */
	public String getVideoTitle() {
		return mVideoTitle;
	}
	
	@Override
	public String getTitle(MainActivity mainActivity) {
		return mainActivity.getString(R.string.common_video); 
	}
	
	@Override
	public int getFragmentType() {
		return TYPE_SUB;
	}


}
