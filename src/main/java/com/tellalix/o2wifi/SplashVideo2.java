/*
 * Splash screen that plays a raw video chosen by screen density and dismisses itself when playback
 * completes. createContentView builds a black RelativeLayout with a centred VideoView and picks a
 * first suffix with getDensitySuffix. After each playback error, offset goes up by one to try the
 * next lower density, until the "ko" entry ends the splash. On xhdpi screens, the choice between
 * two videos waits until the layout height is known. Whether music was playing is recorded up
 * front, and once the video is prepared a pause-toggle broadcast goes to the music player.
 */
package com.tellalix.o2wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.tellalix.mvolveappcore.MMAbstractSplashScreen;
import com.tellalix.mvolveappcore.MMDevice;
import com.tellalix.mvolveappcore.MMLog;

public class SplashVideo2 extends MMAbstractSplashScreen {
	
	private VideoView _videoView;
	
	/**
	 * Lets launchVideo set a path only once; onError clears it so that the next candidate can be
	 * set.
	 */
	private boolean _isPlayingVideo = false;
	
	private boolean _isMusicActive = false;
	
	/**
	 * The number of density steps taken down from the device's own density; it is reset each time
	 * the view is built.
	 */
	private int offset = 0;
	/**
	 * Each index matches a density level from getDensitySuffix; index 0, "ko", means no candidates
	 * are left.
	 */
	private String[] suffix = new String[]{"ko","ldpi", "mdpi", "hdpi", "xhdpi"};
	
	@SuppressLint("NewApi")
	@Override
	@SuppressWarnings("deprecation")
	public View createContentView() {
		Utils.coreMetricsFirePageView(this, "O2 Wifi Splash Screen", "O2 Wifi");
		offset = 0;
		final RelativeLayout layout = new RelativeLayout(this);
		layout.setBackgroundColor(Color.BLACK);
		TextView text = new TextView(this);
		text.setText("v0.98p");
		
		// Add Video Player
		_videoView = new VideoView(this);
		_videoView.setBackgroundColor(Color.BLACK);
		_videoView.setClickable(false);
		_videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				SplashVideo2.this.dismiss();
			}
		});
		// Worked out with offset 0; later tries in onError ask for a new suffix instead of using
		// this one.
		final String suffix = getDensitySuffix(this, offset);
		_videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				_isPlayingVideo = false;
				// For example, on hdpi (dens 3) the first error gives "mdpi", the second "ldpi"
				// and the third "ko", which dismisses the splash.
				offset++;
				// Try with another
				String suff = getDensitySuffix(SplashVideo2.this, offset);
				if (suff.equals("ko")) {
					SplashVideo2.this.dismiss();
				}
				else {
					launchVideo(suff);
				}
				// Returning true marks the error as handled, so the completion listener is not
				// called for it.
				return true;
			}
		});
		
		// xhdpi: choose the video once the layout height is known
		if (suffix.equals("xhdpi")) {
			ViewTreeObserver vto = layout.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {			
				@Override
				public void onGlobalLayout() {
					// Only compute height once the layout has been measured
					if (layout.getHeight() > 10) {
						if (layout.getHeight() > 1230)
							launchVideo(suffix + "s3");
						else 
							launchVideo(suffix);
					}
				}
			});
		}
		else {
			launchVideo(suffix);
		}
		
		//Mute music while splash screen
		final AudioManager mAudioManager = ((AudioManager)getSystemService(Context.AUDIO_SERVICE));
		mAudioManager.abandonAudioFocus(new AudioManager.OnAudioFocusChangeListener() {

			@Override
			public void onAudioFocusChange(int focusChange) {
				mAudioManager.abandonAudioFocus(this);
			}
		});

		// Checked before playback starts, so onPrepared knows whether a pause toggle is needed.
		_isMusicActive = mAudioManager.isMusicActive();
		
		
		_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				MMLog.e("", "onPrepared");
				_videoView.start();
				_videoView.setBackgroundColor(Color.TRANSPARENT);
				
				if (_isMusicActive) {
					// Sent only if music was active, asking the stock music service to toggle
					// pause while the video plays.
					Intent i = new Intent("com.android.music.musicservicecommand");
					i.putExtra("command", "togglepause");
					sendBroadcast(i);
				}
			}
		});
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		rllp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		
		layout.addView(_videoView, rllp);
	
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		
	
		
		layout.setLayoutParams(rlp);
		return layout;
	}
	
	
	private void launchVideo(final String suffix) {
		if (!_isPlayingVideo) {
			MMLog.d("", "launchVideo:" + suffix);
			
			
			// The resource path is the app package plus "splash" followed by the suffix, for
			// example "splashhdpi".
			_videoView.setVideoPath("android.resource://uk.co.o2.android.wifi/raw/splash" + suffix);
			_isPlayingVideo = true;
		}
	}
	
	@SuppressWarnings("deprecation")
	private String getDensitySuffix(Context ctx, int offset) {
		// Any density not listed below keeps the hdpi level, 3.
		int dens = 3;
		MMDevice.Density d = MMDevice.getScreenDensity(ctx);
		if (d == MMDevice.Density.ldpi)
			dens = 1;
		else if (d == MMDevice.Density.mdpi)
			dens = 2;
		else if (d == MMDevice.Density.hdpi)
			dens = 3;
		else if (d == MMDevice.Density.xhdpi)
			dens = 4;
		
		// Math.max keeps the index at 0 or above, so for example xhdpi (4) with offset 5 gives
		// "ko" instead of a negative index.
		return suffix[Math.max(0, dens - offset)];
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing the menu means the splash shows no options items; returning true still allows
		// the now empty menu to be shown.
		if (menu != null)
			 menu.clear();

		return true;
	}
}
