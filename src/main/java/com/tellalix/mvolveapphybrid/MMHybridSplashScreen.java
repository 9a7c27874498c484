/*
 * Builds the splash screen's content from the hybrid configuration file and decides when it may
 * close. With splash type 0 it shows a centred image over the configured background. It can also
 * add an indeterminate wheel, or a widget built by reflection, placed at a configured point. Any
 * other type plays a portrait or landscape video, and the screen hides when the video ends. hide()
 * waits for a shown widget to finish, retrying every second through the shared handler, and
 * configuration changes re-read the point and place the wheel or widget again.
 */
package com.tellalix.mvolveapphybrid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.tellalix.mvolveappcore.MMActivity;
import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMCache;
import com.tellalix.mvolveappcore.MMDevice;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMReflection;
import com.tellalix.mvolveappcore.MMXMLElement;

public class MMHybridSplashScreen extends MMAbstractHybridSplashScreen {

	public enum ProgressPosition {
		PROGRESS_BOTTOM, 
		PROGRESS_CENTER, 
		PROGRESS_TOP
	}

	public enum TextPosition {
		TEXT_BOTTOM, 
		TEXT_LEFT, 
		TEXT_TOP, 
		TEXT_RIGHT
	};

	/**
	 * Shared with hide(): the _hide runnable is posted here for retries and removed once the
	 * screen really hides.
	 */
	protected Handler _handler = new Handler();
	protected String _splashtype;
	protected Runnable _hide = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};
	/**
	 * Read when the video is set up; if true, the music player is asked to toggle pause as soon as
	 * the video starts.
	 */
	protected boolean _isMusicActive = false;
	/**
	 * Centre for the wheel or widget in pixels; null or (-1,-1) means centre it in the layout.
	 */
	protected Point _point = null;
	protected RelativeLayout _layout = null;
	protected RelativeLayout _progress = null;
	protected ProgressBar _wheel = null;
	protected static int WHEEL_ID = 500;
	/**
	 * Widget built by reflection; while it exists and is not finished, hide() keeps postponing.
	 */
	protected MMWidget _widget = null;
	
	/**
	 * Paints the layout by background type: 0 parses one colour string, 1 and 2 build two-colour
	 * linear or radial gradients, and 3 uses a cached image or falls back to the drawable of the
	 * same name. Other types, or no configuration, leave it unpainted.
	 */
	@SuppressWarnings("deprecation")
	private void applyBackground( RelativeLayout layout ) {
		MMHybridApplication app = MMHybridApplication.getMMHybridApplication();
		MMHybridConfigurationFile conf = app.getMMHybridConfigurationFile();
		if (conf != null) {		
			int type = conf.getSplashscreenBackgroundType();
			switch (type) {
			case 0: // plain color
				// A colour string that Color.parseColor rejects is ignored, leaving the layout
				// unpainted.
				try { layout.setBackgroundColor(Color.parseColor(conf.getSplashscreenBackgroundColor())); } catch (Exception e) { }
				break;
			case 1: { // linear gradient
				String[] tx = conf.getSplashscreenBackgroundGradientColors();
				int[] colors = new int[]{Color.parseColor(tx[0]), Color.parseColor(tx[1])};
			    // The angle picks one of the eight Orientation constants in 45-degree steps: 90
			    // gives 90/45 = 2, RIGHT_LEFT, and 405 wraps to 45, giving index 1, TR_BL.
			    Drawable back = new GradientDrawable(GradientDrawable.Orientation.values()[(conf.getSplashscreenBackgroundGradientAngle() % 360) / 45], colors);
				layout.setBackgroundDrawable(back);
				
				break; }
			case 2: { // radial gradient
				String[] txtrad = conf.getSplashscreenBackgroundGradientColors();
				int[] colorsrad = new int[]{Color.parseColor(txtrad[0]), Color.parseColor(txtrad[1])};
			    GradientDrawable backrad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsrad);
			    backrad.setGradientType(GradientDrawable.RADIAL_GRADIENT);
			    // Here the angle field is read as a percentage of screen width: 50 on a
			    // 1080-pixel-wide screen gives a radius of 540 pixels.
			    backrad.setGradientRadius(MMDevice.getScreenPixelWidth() * (conf.getSplashscreenBackgroundGradientAngle() / 100.f));
			    layout.setBackgroundDrawable(backrad);
				
				break; }
			case 3: // image
				Bitmap backImg = MMCache.getImage("splashscreen_background",conf.getSplashscreenBackgroundImageUrl());
				if ( backImg != null )
					layout.setBackgroundDrawable(new BitmapDrawable(backImg));
				else {
					layout.setBackgroundResource(MMApplication.getMMApplicationResources().getIdentifier("splashscreen_background",
							  "drawable", MMApplication.getMMApplicationPackageName()));
				}
				
				break;
			default:
				break;
			}
				
		}
	}
	
	@Override
	public View createContentView() {
		
		// The background is applied first so the image and progress views are drawn over it.
		_layout = new RelativeLayout(this);
		applyBackground(_layout);
		
		MMHybridApplication app = MMHybridApplication.getMMHybridApplication();
		MMHybridConfigurationFile conf = app.getMMHybridConfigurationFile();
		
		_point = conf.getSplashscreenActivityPosition();
		
		// Type 0 is the image splash; any other value plays a video.
		if (conf.getSplashscreenType() == 0) {
			{
				_layout.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
	
				ImageView image = new ImageView(this);
				
				Bitmap img = app.getSplashScreenImage();
				// The application's splash bitmap is used when present, otherwise the packaged
				// "splash" drawable.
				if ( img != null )
					image.setImageBitmap( img );
				else
					image.setImageResource( MMApplication.getMMApplicationResources().getIdentifier("splash",
							  "drawable", MMApplication.getMMApplicationPackageName()) );
				
				RelativeLayout.LayoutParams imglp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				imglp.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
				
				_layout.addView(image,imglp);
				
				if ( app.isSplashScreenProgressBar() ) {	
					_progress = new RelativeLayout(this);
					_splashtype =  MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getSplashscreenActivityType();
					// Activity type "1" is the built-in wheel, "0" shows nothing, and any other
					// value names a widget element in the configuration.
					if (_splashtype.equals("1") ) {
						_wheel = new ProgressBar(this);
						_wheel.setId(WHEEL_ID);
						_wheel.setIndeterminate(true);
						_progress.addView(_wheel, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT));
						
						_layout.addView(_progress,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
						// The wheel's size is known only after layout, so it is placed in a
						// global-layout listener. With _point (300,400) and a 48x48 wheel, the
						// margins are 276 and 376, which centres it on the point.
						_wheel.getViewTreeObserver().addOnGlobalLayoutListener(
								new ViewTreeObserver.OnGlobalLayoutListener() {
									@SuppressWarnings("deprecation")
									@Override
									public void onGlobalLayout() {
										
										RelativeLayout.LayoutParams wlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
										if ( _point != null && (_point.x != -1 || _point.y != -1) ) {
											wlp.leftMargin = _point.x - _wheel.getWidth() / 2;
											wlp.topMargin = _point.y - _wheel.getHeight() /2;
										} else
											wlp.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);

										_wheel.setLayoutParams(wlp);
										// Removed after the first pass so later layouts do not
										// reset the params again.
										_wheel.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
									}
								});
					} else if ( _splashtype.equals("0") ) {
						// no splashcreen
					} else {
						try {
							// The element's "class" child names an MMWidget subclass, built with
							// an (element, activity) constructor. A failure before the assignment
							// leaves _widget null, so hide() is not held back.
							MMXMLElement widget = conf.getWidget(_splashtype);
							Class<?>[] types = {MMXMLElement.class, MMActivity.class};
							String mClass = widget.getElementForKey("class")._foundCharacters;
							_widget = (MMWidget)MMReflection.newInstance( mClass, types, widget, this );
							if (_widget != null)
								_widget.show( _point , _layout );
							
						} catch (Exception e) { e.printStackTrace(); }
					}
					
				}
			}
		} else {
			_layout.setBackgroundColor(Color.BLACK);
			final VideoView video = new VideoView(this);
			video.setBackgroundColor(Color.BLACK); // black until the video starts
			video.setClickable(false);
			// A finished video ends the splash through hide().
			video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					hide();
				}
			});

			String key = "";
			String url = "";
			// Orientation selects both the cache key and the configured URL; any other orientation
			// leaves both empty.
			switch (MMApplication.getMMApplication().getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				key = "splashscreen_portrait";
				url = conf.getSplashscreenPortraitUrl();
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				key = "splashscreen_landscape";
				url = conf.getSplashscreenLandscapeUrl();
				break;
			}

			String path;
			// The downloaded video is used only when the cache records this same URL under the
			// key; otherwise the raw resource named by the key is played.
			if (url != null && url.equals(MMCache.getValueForKey(key))) {
				path = MMCache.getPermanentFile(key,url);
			} else {
				path = "android.resource://"
						+ MMApplication.getMMApplicationPackageName()
						+ "/raw/" + key;

				// Raw resource URIs name a resource without its extension, so a dot within the
				// last five characters cuts the path at its last dot, e.g. ".../raw/intro.mp4"
				// becomes ".../raw/intro".
				if (path
						.substring(path.length() - 5, path.length())
						.contains(".")) {
					path = path.substring(0,
							path.lastIndexOf("."));
				}
			}

			video.setVideoPath(path);

			// pause other music while the video plays
			_isMusicActive = ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
					.isMusicActive();

			// Playback starts only once the video is prepared. Clearing the black background at
			// that point lets the first frame show, and the music toggle is sent then too.
			video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					video.start();
					video.setBackgroundColor(Color.TRANSPARENT);
					if (_isMusicActive) {
						Intent i = new Intent(
								"com.android.music.musicservicecommand");
						i.putExtra("command", "togglepause");
						sendBroadcast(i);
					}
				}
			});
			{
				
				RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				rllp.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
				
				_layout.addView(video,rllp);
			}
		}

		return _layout;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back hides the splash only when not hybrid. It is reported handled in every case, and
		// any other key as not handled.
		if (keyCode == KeyEvent.KEYCODE_BACK && !isHybrid())
			hide();

		return keyCode == KeyEvent.KEYCODE_BACK;
	}
	
	@Override
	public void setProgress( float progress ) {
		if ( _widget != null )
			_widget.setProgress(progress);
	}

	@Override
	protected void hide() {
		// Closes when there is no widget or it has finished, cancelling any pending retry;
		// otherwise it checks again after 1000 ms, repeating until the widget finishes.
		if ( (_widget == null ) || (_widget == null || _widget.isFinished()) ) {
			super.hide();
			
			if (_handler != null)
				_handler.removeCallbacks(_hide);
		} else {
			// retry once the widget has finished
			if ( _widget != null && !_widget.isFinished() )
				_handler.postDelayed(_hide, 1000);
		}
	}
	
	/**
	 * Re-reads the position and re-places the wheel with the same one-shot listener as
	 * createContentView. For a widget type, it builds a new instance and calls update() with the
	 * point instead of show().
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    MMLog.e("", "config splash");
	    
	    MMHybridApplication app = MMHybridApplication.getMMHybridApplication();
		MMHybridConfigurationFile conf = app.getMMHybridConfigurationFile();

		_point = conf.getSplashscreenActivityPosition();

		// Without the progress bar there is no activity type, and nothing to place
		if (conf.getSplashscreenType() == 0 && _splashtype != null) {
			if (_splashtype.equals("1")) {
				if ( _wheel != null ) {
					_wheel.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								RelativeLayout.LayoutParams wlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
								if ( _point != null && (_point.x != -1 || _point.y != -1) ) {
									wlp.leftMargin = _point.x - _wheel.getWidth() / 2;
									wlp.topMargin = _point.y - _wheel.getHeight() /2;
								} else
									wlp.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);

								_wheel.setLayoutParams(wlp);
								_wheel.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
							}
						});
				}
			} else if ( _splashtype.equals("0") ) {
				// no splashcreen
			} else {
				try {
					MMXMLElement widget = conf.getWidget(_splashtype);
					Class<?>[] types = {MMXMLElement.class, MMActivity.class};
					String mClass = widget.getElementForKey("class")._foundCharacters;
					// Replaces _widget, so from now on hide() waits on this new instance.
					_widget = (MMWidget)MMReflection.newInstance( mClass, types, widget, this );
					if (_widget != null)
						_widget.update( _point );
					
				} catch (Exception e) { e.printStackTrace(); }
			}
		}
		
	}
	
}
