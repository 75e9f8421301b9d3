/*
 * Shows the enabled cameras one at a time. showCamera picks the camera, builds its driver and
 * shows its cached frame. startFrames then runs a FrameThread that pulls live frames into the
 * image view. Threads run only between onResume and onPause, and stopFrames must end the current
 * one before _camera is replaced. Auto sequence is a delayed callback on the UI handler that steps
 * to the next camera and is rescheduled on each start. The static helpers here are shared with the
 * matrix view.
 */
package com.selberio.neteyeFree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.selberio.neteyeFree.Settings.START_ACTIVITY;
import com.selberio.neteyeFree.background.BackgroundService;

import java.util.List;

/**
 * The enabled cameras one at a time, each with its live frames. A fling or the side buttons move
 * to the next or previous camera, and with auto sequence on the cameras take turns. Tapping the
 * frame opens that camera full screen.
 */
public class GalleryViewActivity extends Activity {
	static final String TAG = GalleryViewActivity.class.getSimpleName();
	static final int MENU_UPGRADE = Menu.FIRST + 100;

	// Kept for the process, so auto sequence stays on after a visit to the full screen view.
	static boolean g_bAutoSequence;

	SharedPreferences _prefs;
	Settings _settings;
	List<CameraRow> _cameras;
	/**
	 * Index into _cameras; showCamera keeps it within the list.
	 */
	int _iPosition;
	/**
	 * Driver of the camera now shown, replaced on each showCamera.
	 */
	CameraInterface _camera;
	/**
	 * Null while no camera is being fetched.
	 */
	FrameThread _thread;
	ImageView _imageView;
	TextView _textName;
	WebCamUtils.PictureSize _pictureSize;
	GestureDetector _gestureDetector;
	final Handler _handler = new Handler();
	/**
	 * True between onResume and onPause. showCamera starts frames only then, so the camera chosen
	 * in onCreate waits for onResume.
	 */
	boolean _bResumed;

	/**
	 * Runs on the UI thread through _handler; stepping past the last camera wraps to the first.
	 */
	final Runnable _nextInSequence = new Runnable() {
		public void run() {
			showCamera(_iPosition + 1);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_prefs = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
		_settings = Settings.createFromSharedPreferences(_prefs);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(!_settings.getShowStatusBarGallery()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.gallery_view);

		_cameras = fetchEnabledCameras(this);
		// With no enabled camera there is nothing to show, so the camera list opens instead.
		if(_cameras.isEmpty()) {
			CamerasActivity.restartActivity(this);
			finish();
			return;
		}

		// The camera asked for by row id, else the one last shown
		long lSelectCameraRowId = getIntent().getLongExtra(WebCamViewerActivity.KEY_SELECT_CAMERA_ROW_ID, -1);
		// A saved position past the end of the list falls back to the first camera.
		_iPosition = _settings.getLastPosition() < _cameras.size() ? _settings.getLastPosition() : 0;
		// A row matching the requested id overrides the saved position.
		for(int i = 0; i < _cameras.size(); i++) {
			if(_cameras.get(i)._id == lSelectCameraRowId) {
				_iPosition = i;
			}
		}

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The full display size. startFrames uses it or the speed-capped size.
		_pictureSize = new WebCamUtils.PictureSize(display.getWidth(), display.getHeight());

		_imageView = (ImageView) findViewById(R.id.gallery);
		_textName = (TextView) findViewById(R.id.camera_name);

		_gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			public boolean onDown(MotionEvent e) {
				// Claiming the down event lets the detector see the fling or tap that follows.
				return true;
			}

			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A fling to the left brings the next camera, to the right the previous one
				if(Math.abs(velocityX) > Math.abs(velocityY)) {
					showCamera(_iPosition + (velocityX < 0 ? 1 : -1));
				}
				return true;
			}

			// Fires once the tap cannot become a double tap, then opens this camera full screen.
			public boolean onSingleTapConfirmed(MotionEvent e) {
				openFullScreen(GalleryViewActivity.this, _settings, _prefs, START_ACTIVITY.GALLERY_VIEW, _iPosition);
				return true;
			}
		});
		_imageView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return _gestureDetector.onTouchEvent(event);
			}
		});

		findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCamera(_iPosition - 1);
			}
		});
		findViewById(R.id.right).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCamera(_iPosition + 1);
			}
		});
		findViewById(R.id.menubutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		showCamera(_iPosition);
	}

	/**
	 * Shows the camera at iPosition, wrapping around the ends of the list: its last cached frame at
	 * once, then its live frames while the screen is resumed.
	 */
	void showCamera(int iPosition) {
		// The old thread and any pending sequence step end before _camera is replaced.
		stopFrames();
		// Wraps both ways: with 4 cameras, -1 gives (-1+4)%4 = 3 and 4 gives 0. This covers one
		// step past either end, which is as far as the callers move.
		_iPosition = (iPosition + _cameras.size()) % _cameras.size();
		CameraRow row = _cameras.get(_iPosition);
		_textName.setText(row.name);
		_camera = createCamera(this, row);

		// Cached frames are keyed by URL root, shared with the matrix view.
		Bitmap image = LastBitmapCache.getLastBitmap(_camera.getUrlRoot());
		_imageView.setImageBitmap(image != null ? image : LastBitmapCache.getBitmapLoading(getResources()));
		if(_bResumed) {
			startFrames();
		}
	}

	void startFrames() {
		// The full display size is used when the network was judged fast, or when option bit 32 or
		// capability 2048 is set. Otherwise the capped size is used.
		boolean bHigherScreenResolution = NetworkUtils.wasHasSpeed() || _camera.isOptionSet(32) || _camera.hasCapability(2048);
		_thread = new FrameThread(this, _camera, _imageView,
				bHigherScreenResolution ? _pictureSize._pictureWidth : _pictureSize._pictureWidthCappedForSpeed,
				bHigherScreenResolution ? _pictureSize._pictureHeight : _pictureSize._pictureHeightCappedForSpeed);
		_thread.start();
		// Every start, a manual step included, restarts the sequence delay.
		scheduleNextInSequence();
	}

	void scheduleNextInSequence() {
		// Drops any pending step first, so at most one is ever queued.
		_handler.removeCallbacks(_nextInSequence);
		if(g_bAutoSequence) {
			// The setting is in seconds: 10 waits 10000 ms. The long multiply keeps large values
			// from overflowing.
			_handler.postDelayed(_nextInSequence, _settings.getAutoSequenceSec() * 1000L);
		}
	}

	void stopFrames() {
		_handler.removeCallbacks(_nextInSequence);
		if(_thread != null) {
			// Only signals the thread. It may still finish its current fetch, and its posted UI
			// update checks the stop flag.
			_thread.stopFetching();
			_thread = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		BackgroundService.setAppActivity(this);
		_bResumed = true;
		startFrames();
	}

	@Override
	protected void onPause() {
		super.onPause();
		_bResumed = false;
		stopFrames();
		// Shuts down the shared HTTP clients, passing whether the activity is finishing.
		WebCamUtils.shutdownHttpClients(isFinishing());
		BackgroundService.setAppActivity(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gallery_options, menu);
		addUpgradeItem(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.matrix_view:
			switchView(this, _settings, _prefs, START_ACTIVITY.MATRIX_VIEW, MatrixViewActivity.class);
			return true;
		case R.id.toggle_auto_sequence:
			// The flag is static, so the choice holds for the process. Turning it off cancels the
			// pending step.
			g_bAutoSequence = !g_bAutoSequence;
			scheduleNextInSequence();
			return true;
		case R.id.launch_camera_url:
			WebActivity.showUrlActivity(this, getString(R.string.launch_camera_url_title, _cameras.get(_iPosition).name),
					_camera.getUrlWebAdmin(), _camera.getUsername(), _camera.getPassword());
			return true;
		}
		// Items this screen doesn't handle go to the shared handler, then to the framework.
		return onCommonMenuItem(this, _settings, _prefs, START_ACTIVITY.GALLERY_VIEW, item) || super.onOptionsItemSelected(item);
	}

	static List<CameraRow> fetchEnabledCameras(Context ctx) {
		WebCamCamerasDb dbHelper = new WebCamCamerasDb(ctx);
		// The helper is opened and closed just for this read.
		dbHelper.open();
		List<CameraRow> cams = dbHelper.fetchAllRows(true);
		dbHelper.close();
		return cams;
	}

	/** The camera's driver, made as the full screen view makes it. */
	static CameraInterface createCamera(Context ctx, CameraRow row) {
		// A camera with no instance value uses instance "1".
		String strCamInstance = row.camInstance != null ? row.camInstance : "1";
		CameraInterface cam = CameraFactory.getSingleton().createCamera(ctx, row.type, row.url, row.username, row.password, strCamInstance);
		// Per-camera option bits are set before any frame is fetched; isOptionSet reads them.
		cam.setBitOptions(row.bitOptions);
		return cam;
	}

	/**
	 * Opens the full screen view on the enabled camera at iPosition, which it reads from the saved
	 * last position; its Back returns to the view that opened it.
	 */
	static void openFullScreen(Activity activity, Settings settings, SharedPreferences prefs, START_ACTIVITY returnTo, int iPosition) {
		settings.setLastPosition(iPosition);
		settings.saveToSharedPreferences(prefs);
		Settings.setTempLastActivity(returnTo);
		activity.startActivity(new Intent(activity, ImageViewActivity.class));
		activity.finish();
	}

	/** Switches to the other multi-camera view and keeps it as the one the app starts with. */
	static void switchView(Activity activity, Settings settings, SharedPreferences prefs, START_ACTIVITY view, Class<? extends Activity> cls) {
		settings.setStartActivity(view);
		settings.saveToSharedPreferences(prefs);
		activity.startActivity(new Intent(activity, cls));
		activity.finish();
	}

	static void addUpgradeItem(Activity activity, Menu menu) {
		if(!UpgradeUtils.isUpgraded(activity)) {
			menu.add(Menu.NONE, MENU_UPGRADE, Menu.NONE, R.string.menu_upgrade);
		}
	}

	/**
	 * The menu entries the gallery and the matrix share: the camera list, record mode, settings,
	 * help and the upgrade. Settings, help and the upgrade come back to the view they left.
	 */
	static boolean onCommonMenuItem(Activity activity, Settings settings, SharedPreferences prefs, START_ACTIVITY self, MenuItem item) {
		switch(item.getItemId()) {
		case R.id.manage_cameras:
			CamerasActivity.restartActivity(activity);
			break;
		case R.id.record_mode:
			// Record mode needs the upgrade. The free version gets a toast and stays on this view.
			if(!UpgradeUtils.isUpgraded(activity)) {
				Toast t = Toast.makeText(activity, R.string.determine_type_upgrade, Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				return true;
			}
			settings.setRecordMode(true);
			settings.saveToSharedPreferences(prefs);
			activity.startActivity(RecordHelpActivity.createIntent(activity, true));
			break;
		case R.id.app_settings:
			Settings.setTempLastActivity(self);
			activity.startActivity(new Intent(activity, SettingsActivity.class));
			break;
		case R.id.help:
			WebCamHelpActivity.showHelpContent(activity, new Intent(activity, activity.getClass()));
			break;
		case MENU_UPGRADE:
			UpgradeUtils.startUpgradeActivity(activity, new Intent(activity, activity.getClass()), activity.getString(R.string.menu_upgrade), WebCamViewerActivity.UPGRADE_URL, null);
			break;
		default:
			// Unknown items return false so the caller can pass them on.
			return false;
		}
		// Every handled item leaves this view, except a refused record mode, which returned above.
		activity.finish();
		return true;
	}

	/**
	 * Fetches one camera's frames on its own thread, never the UI thread, and shows each in the
	 * given view until stopped. The frames are cached for the full screen view and the snapshot.
	 */
	static class FrameThread extends Thread {
		final Activity _activity;
		final CameraInterface _camera;
		final ImageView _view;
		final int _iWidth, _iHeight;
		/**
		 * Written from the UI thread and read by this thread and by posted UI updates, hence
		 * volatile.
		 */
		volatile boolean _bStop;

		FrameThread(Activity activity, CameraInterface camera, ImageView view, int iWidth, int iHeight) {
			_activity = activity;
			_camera = camera;
			_view = view;
			_iWidth = iWidth;
			_iHeight = iHeight;
			// A daemon thread does not keep the process alive.
			setDaemon(true);
		}

		void stopFetching() {
			_bStop = true;
			// The interrupt ends a sleep at once; a blocking fetch may still finish first.
			interrupt();
		}

		public void run() {
			while(!_bStop) {
				Bitmap image = null;
				try {
					// With no network the thread waits a second and checks again instead of
					// calling the camera.
					if(NetworkUtils.hasNetwork(_activity, true)) {
						image = _camera.getBitmap(_iWidth, _iHeight, true);
						if(image != null) {
							// Option bits 64 and 772 switch on the two frame changes; cropping
							// comes before rotation.
							if(_camera.isOptionSet(64)) {
								image = WebCamUtils.removeBottomHalfOfFrame(image, true);
							}
							if(_camera.isOptionSet(772)) {
								image = _camera.getRotateMirror().rotateAndMirror(image, true);
							}
							// The final size is recorded after both changes.
							_camera.getScaleState().setLastSize(image, _iWidth, _iHeight, true);
							LastBitmapCache.setBitmap(_camera.getUrlRoot(), image);
						}
					} else {
						Thread.sleep(1000);
					}
				} catch(InterruptedException ex) {
					// An interrupt ends the loop at once.
					break;
				} catch(Exception ex) {
					Log.e(TAG, "failed to get image for camera " + _camera.getUrlRoot(), ex);
					// Any failure drops the connection so the next pass starts with a fresh one.
					CameraUtils.disconnect(_camera, false, true);
				}

				// A failed fetch leaves image null, so the last good frame stays on screen.
				if(image != null) {
					final Bitmap fImage = image;
					_activity.runOnUiThread(new Runnable() {
						public void run() {
							// The stop flag is checked again on the UI thread, so a frame arriving
							// after stopFetching does not cover the next camera's picture.
							if(!_bStop) {
								_view.setImageBitmap(fImage);
							}
						}
					});
				}
				// The 50 ms pause between fetches limits a camera to at most 20 frames a second.
				try { Thread.sleep(50); } catch(InterruptedException ex) { break; }
			}

			// On this thread, so its thread-local HTTP client is shut down by the thread that owns it.
			CameraUtils.disconnect(_camera, true, true);
			WebCamUtils.shutdownThreadLocalHttpClient();
		}
	}
}
