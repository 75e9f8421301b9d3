/*
 * Serves as the launcher screen that sets up shared process state and then hands off to a viewer
 * or to camera setup. onCreate opens the camera database. On the first run in the process it sets
 * global network, user-agent and date-format state. On later runs it drops cached data older than
 * ten minutes. Both paths reach checkLockCode, which may ask for the app password before
 * finishOnCreate finds the requested camera from the intent, may show the change log, and calls
 * startNextActivity, closing the database helper on the way.
 */
package com.selberio.neteyeFree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.registration.RegistrationManager;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.selberio.neteyeFree.Settings.START_ACTIVITY;
import com.selberio.neteyeFree.background.BackgroundService;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

public class WebCamViewerActivity extends Activity {
	static final String TAG = WebCamViewerActivity.class.getPackage().getName();

	public final static String UPGRADE_URL = null;
	final static String[] ADSENSE_KEYWORDS = new String[] {
		"IP+Camera",
		"Web+Camera",
		"Network+Camera",
		"ptz+cctv+dvr",
		"traffic+cameras"
	};

	WebCamCamerasDb dbHelper;
	/**
	 * Process-wide time of the one-time initialization; null means it has not run yet in this
	 * process, and the shown code sets it nowhere else.
	 */
	static volatile Long g_lastRun;
	boolean bHasCameras;
	Settings _settings;
	SharedPreferences prefs;

	public final static String
		KEY_SELECT_CAMERA_ROW_ID = "selectCameraRowId",
		KEY_SELECT_CAMERA_NAME = "selectCameraName",
		KEY_SELECT_VIEW = "selectView",
		KEY_FORCE_APP_PASSWORD_CHECK = "forceAppPassword";
	/**
	 * -1 means no camera is selected; startNextActivity passes the id on only when it is zero or
	 * more.
	 */
	long _lSelectCameraRowId = -1;

	public final static boolean ERASE_REG_ON_START = false;

	static boolean _bRec = true;


	public static Intent createIntent(Context context, Long lSelectCameraRowId) {
		Intent i = new Intent(context, WebCamViewerActivity.class);
		i.putExtra(KEY_SELECT_CAMERA_ROW_ID, lSelectCameraRowId);
		i.setData(Uri.parse("ipcam://cameraRowId/" + lSelectCameraRowId));
		return i;
	}
	public static Intent createIntent(Context context, String strSelectCameraName) {
		Intent i = new Intent(context, WebCamViewerActivity.class);
		i.putExtra(KEY_SELECT_CAMERA_NAME, strSelectCameraName);
		return i;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
			try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main);

			prefs = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
			_settings = Settings.createFromSharedPreferences(prefs);
			dbHelper = new WebCamCamerasDb(this);
			dbHelper.open();

			RegistrationManager.getSingleton(this);

			// g_lastRun is static, so it survives activity recreation but not the end of the
			// process.
			if(g_lastRun == null) {
				// First run in this process, run a one time init
				runOnUiThread(new Runnable() {
					public void run() {
						runOneTimeInitialization();
					}
				});
			} else {
				// The age is measured from the first initialization, not the last start: once more
				// than 600000 ms have passed since then, cached bitmaps and host info older than
				// ten minutes are dropped on every later start.
				if(System.currentTimeMillis() - g_lastRun > 600000L) {
						LastBitmapCache.pruneOldMillis(600000L);
						HostInfo.clearOld(600000L);
					}
			
					checkLockCode();
			}

			} catch(OutOfMemoryError e) {
				handleOutOfMemory(e);
			}
	}
	void runOneTimeInitialization() {
		// Refuse to run on emulators or debug builds unless the install is valid
		if(!Settings.isValidInstall(this)) {
			if(RegistrationManager.isEmulator(this) || RegistrationManager.isDebugBuild(this)) {
				finish();
				return;
			}
		}

		try {
			// Stamped before the settings are applied, so an OutOfMemoryError further down still
			// counts as initialized and onCreate will not repeat this block.
			g_lastRun = System.currentTimeMillis();

			LastBitmapCache.clearCache();
			HostInfo.clear();
			
			// Set up the date format from system defaults
			setupUsingSystemDefaults(getApplicationContext());
			
			// Set the user agent
			int iUserAgent = _settings.getUserAgent();
			// Index 0 keeps the library default, and stored values out of range are ignored, e.g.
			// 3 is used only if the array has at least four entries.
			if(iUserAgent > 0 && iUserAgent < WebCamUtils.BROWSER_USERAGENTS.length) {
				WebCamUtils.BROWSER_USERAGENT_DEFAULT = WebCamUtils.BROWSER_USERAGENTS[iUserAgent];
			}
			
			
			// Stored seconds become milliseconds, e.g. 15 becomes 15000.
			WebCamUtils.CONN_TIMEOUT = _settings.getConnectTimeoutSec() * 1000;
			NetworkUtils.g_bDisableNetworkCheck = _settings.getDisableNetworkCheck();
			
			H264Utils.g_bUseNewerQseeCode = _settings.getUseNewerQseeCode();
			
			// Avoid URL connection on Android 4.0.x
			if(android.os.Build.VERSION.RELEASE.startsWith("4.0.")) {
				WebCamUtils.g_bAvoidUrlConnection = true;
			}
		} catch(OutOfMemoryError e) {
			handleOutOfMemory(e);
		}

		// This already runs on the UI thread, so runOnUiThread runs checkLockCode at once, and
		// both branches of onCreate end there.
		runOnUiThread(new Runnable() { public void run() {
			checkLockCode();
		}});
	}
	
	void checkLockCode() {
	
		// Warm up network and camera factory, taking at least 2 seconds
		if(FragmentationUtils.isAppCanExitWhenLaunchedAfterInitialRun()) {
			// Pads the warm-up to at least two seconds on the calling thread, e.g. a 700 ms check
			// sleeps 1300 ms, while a check of 2000 ms or more adds no sleep.
			long lStart = System.currentTimeMillis();
			NetworkUtils.hasNetwork(this, true);
			CameraFactory.getSingleton();
			long lDuration = System.currentTimeMillis() - lStart;

			if(lDuration < 2000) {
				ThreadUtils.sleep(2000 - lDuration);
			}
		}
		
		boolean bForceCheck = getIntent().getBooleanExtra(KEY_FORCE_APP_PASSWORD_CHECK, false);
		boolean bIsTaskRoot = isTaskRoot();
		final String strAppPassword = _settings.getAppPassword();
		
		// The password is asked for only when the intent forces it or this activity is the task
		// root, and only if the password is not blank; otherwise startup goes straight on to
		// finishOnCreate.
		if((bForceCheck || bIsTaskRoot) && strAppPassword != null && strAppPassword.trim().length() > 0) {
			DialogUtils.askSimpleQuestionDialog(this,
					R.string.app_password_title,
					R.string.app_password_question,
					true,
					"",
					0,
					null,
					new DialogUtils.Stub() {
						public void notifyOk(String strAnswer) {
							// A match continues startup; the wipe phrase deletes every camera row
							// and clears the saved password before continuing; any other answer,
							// or cancel, finishes the screen.
							if(strAppPassword.equals(strAnswer)) {
								finishOnCreate();
							} else if("Wipe me now!".equals(strAnswer)) {
								// Special code to delete all cameras and clear the app password
								WebCamCamerasDb dbHelper = new WebCamCamerasDb(WebCamViewerActivity.this);
								dbHelper.open();
								List<CameraRow> cams = dbHelper.fetchAllRows(false);
								for(CameraRow row : cams) dbHelper.deleteRow(row._id);
								dbHelper.close();
								_settings.setAppPassword(null);
								_settings.saveToSharedPreferences(prefs);
								
								finishOnCreate();
							} else {
								Toast t = Toast.makeText(WebCamViewerActivity.this, R.string.app_password_incorrect, Toast.LENGTH_LONG);
								t.setGravity(Gravity.CENTER, 0, 0);
								t.show();
								finish();
							}
						}
						public void notifyCancel() {
							finish();
						}
					});
		} else {
			finishOnCreate();
		}
	}
	
	void finishOnCreate() {
		try {
			// Reached only after the password check passes, so nothing below runs for a rejected
			// or cancelled password.
			H264Utils.initialize(this);
			
			WebCamUtils.shutdownHttpClients(false);

			START_ACTIVITY preferActivity = null;

			Intent intent = getIntent();
			if(null != intent) {
				// Optional Web Cam name can be passed in via intent to open up right away
				CameraRow cameraRow = null;

				// A row id above zero wins over a camera name; zero or the -1 default falls back
				// to the name extra.
				_lSelectCameraRowId = intent.getLongExtra(KEY_SELECT_CAMERA_ROW_ID, -1);
				if(_lSelectCameraRowId > 0) {
					cameraRow = dbHelper.fetchRow(_lSelectCameraRowId);
					if(cameraRow._id < 0) cameraRow = null; // fetchRow gives _id -1 for a missing id
				} else {
					String strCameraName = intent.getStringExtra(KEY_SELECT_CAMERA_NAME);
					if(strCameraName != null) {
						cameraRow = dbHelper.fetchRowByCameraName(strCameraName);
						if(cameraRow != null) {
							_lSelectCameraRowId = cameraRow._id;
						}
					}
				}

				if(cameraRow != null) {
					// Make sure this camera is enabled and visible
					boolean bEnabled = cameraRow.enabled == null || Boolean.parseBoolean(cameraRow.enabled);
					if(!bEnabled) {
						// See if it is in a set, if so enable the set, if not enable the camera
						List<String> setNames = cameraRow.getSetNames();
						if(setNames.size() > 0) {
							// Sorting picks the alphabetically first set, e.g. sets [Yard, Door]
							// load Door, and that set is also stored as the last set name.
							Collections.sort(setNames);
							String strSetName = setNames.get(0);
							WebCamCamerasDbUtils.loadSelectionName(dbHelper, strSetName);
							_settings.setLastSetName(strSetName);
							_settings.saveToSharedPreferences(prefs);
						} else {	
							// Enable this camera
							cameraRow.enabled = Boolean.TRUE.toString();
							dbHelper.updateRow(cameraRow);
						}
					}

					// Have it jump right into the veiwer
					_settings.setStartActivity(START_ACTIVITY.GALLERY_VIEW);
				}

				// And you can override the view via this param
				String strSelectView = intent.getStringExtra(KEY_SELECT_VIEW);
				if(strSelectView != null) {
					try {
						// An unknown view name makes valueOf throw; it is ignored and the stored
						// start activity is used.
						preferActivity = START_ACTIVITY.valueOf(strSelectView);
					} catch(Exception e) {
						preferActivity = null;
					}
				}
			} // if(null != intent) {

			// Checked after any enabling above, so a camera or set enabled just now counts; the
			// helper is then closed and nulled, so later code must not use it.
			bHasCameras = WebCamCamerasDbUtils.hasOneOrMoreEnabledCameras(dbHelper);
			dbHelper.close();
			dbHelper = null;


			// If this is a new version show the Change log
			String strVersion = Settings.getVersionNumber(this);
			String strLastSeen = _settings.getLastChangeLogSeen();

			// But don't allow change log screen if just launched first time
			if(!FragmentationUtils.isAppCanExitWhenLaunchedAfterInitialRun() && (("override".equals(strLastSeen) || _settings.getShowChangeLog() && !strVersion.equals(strLastSeen)))) {

				// Show the change log
				final TextView viewLog = (TextView)findViewById(R.id.changeLog);
				runOnUiThread(new Runnable() {
					public void run() {
						String changeLog = getChangeLog();
						viewLog.setText(changeLog);
					}
				});
				

				_cbShowChangeLog = (CheckBox)findViewById(R.id.show_screen_on_change);
				_cbShowChangeLog.setChecked(_settings.getShowChangeLog());

				Button btnOk = (Button)findViewById(R.id.btnOk);
				btnOk.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
					_settings.setShowChangeLog(_cbShowChangeLog.isChecked());
					_settings.saveToSharedPreferences(prefs);

					// Same routing as the branch without the change log, except that the
					// select-view override is not passed on here.
					if(!bHasCameras) {
						CamerasActivity.restartActivity(WebCamViewerActivity.this);
						finish();
					} else {
						startNextActivity(WebCamViewerActivity.this, _settings, _lSelectCameraRowId);
					}
				}});

				// Marked as seen as soon as it is displayed, before OK is pressed, so it will not
				// appear again for this version.
				_settings.setLastChangeLogSeen(strVersion);
				_settings.saveToSharedPreferences(prefs);
			} else {
				if(!bHasCameras) {
					CamerasActivity.restartActivity(WebCamViewerActivity.this);
					finish();
				} else {
					startNextActivity(this, _settings, preferActivity, _lSelectCameraRowId);				
				}
			}
		} catch(OutOfMemoryError e) {
			handleOutOfMemory(e);
		}
	}
	
	
	/**
	 * Called from every startup stage; it stops the background service as well as this screen.
	 */
	void handleOutOfMemory(OutOfMemoryError e) {
		Toast t = Toast.makeText(this, R.string.out_of_memory, Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
		
		finish();
		BackgroundService.actionForceStop(this);
	}
	
	CheckBox _cbShowChangeLog;

	String getChangeLog() {
		InputStream is = null;
		try {
			is = getResources().openRawResource(R.raw.recent_changes);
			String strContent = ResourceUtils.readAsStringFromInputStream(is);
			return strContent;
		} catch(IOException e) {
			// On a read failure the error text is returned and shown in place of the log, rather
			// than thrown.
			return "\ncould not load change log";
		} finally {
			CloseUtils.close(is);
		}
	}

	/**
	 * Also callable from other screens: with no network it only warns, then still starts the
	 * chosen screen and finishes the calling activity.
	 */
	public static void startNextActivity(Activity activity, Settings settings, START_ACTIVITY preferActivity, long lSelectCameraRowId) {
		if(!NetworkUtils.hasNetwork(activity, true)) {
			// Briefly hold a wifi lock while telling the user there is no network
			WifiManager wifiManager = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock wifiLock = wifiManager.createWifiLock("wifilock");
			wifiLock.acquire();
			Toast t = Toast.makeText(activity, R.string.alert_determine_type_no_network, Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			wifiLock.release();
		}


		// An explicit preference wins over the stored start activity, and any value without its
		// own case opens the gallery.
		START_ACTIVITY startActivity = (preferActivity != null) ? preferActivity : settings.getStartActivity();
		Intent i = null;
		switch(startActivity) {
		case MATRIX_VIEW:
			i = new Intent(activity, MatrixViewActivity.class);
			break;
		case RECORD_VIEW:
			i = RecordViewActivity.createIntent(activity);
			break;

		case GALLERY_VIEW:
		default:
			i = new Intent(activity, GalleryViewActivity.class);

			// Only the gallery gets the selected camera; the -1 default adds no extra.
			if(lSelectCameraRowId >= 0) {
				i.putExtra(KEY_SELECT_CAMERA_ROW_ID, lSelectCameraRowId);
			}
			break;
		}
		activity.startActivity(i);
		activity.finish();
	}
	public static void startNextActivity(Activity activity, Settings settings, long lSelectCameraRowId) {
		startNextActivity(activity, settings, null, lSelectCameraRowId);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back routes forward the same way as the OK button instead of just closing, saving the
		// checkbox first if the change log was shown.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(_cbShowChangeLog != null) { // only set when the change log was shown
				_settings.setShowChangeLog(_cbShowChangeLog.isChecked());
				_settings.saveToSharedPreferences(prefs);
			}
			if(!bHasCameras) {
				CamerasActivity.restartActivity(WebCamViewerActivity.this);
				finish();
			} else {
				startNextActivity(WebCamViewerActivity.this, _settings, _lSelectCameraRowId);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public static final int REQUEST_REGISTRATION_CODE = 10;

	/**
	 * Picks a date format with a four digit year, from the system setting or
	 * the locale default, and applies it together with the 24 hour clock setting.
	 */
	public static void setupUsingSystemDefaults(Context context) {
	    String strDateFormat = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.System.DATE_FORMAT);
	    // A system format without a four-digit year falls back to the locale format, where single
	    // M and d are widened, e.g. M/d/yyyy becomes MM/dd/yyyy; a locale format without yyyy is
	    // replaced by MM/dd/yyyy.
	    if(strDateFormat == null || !strDateFormat.contains("yyyy")) {
	        SimpleDateFormat dateFormat = (SimpleDateFormat)DateFormat.getDateFormat(context);
	        strDateFormat = dateFormat.toPattern();
	        if(strDateFormat != null && strDateFormat.contains("yyyy")) {
	            if(!strDateFormat.contains("MM")) strDateFormat = strDateFormat.replace("M", "MM");
	            if(!strDateFormat.contains("dd")) strDateFormat = strDateFormat.replace("d", "dd");
	        } else {
	            strDateFormat = "MM/dd/yyyy";
	        }
	    }
	    
	    boolean b24HourClock = DateFormat.is24HourFormat(context);

	    StringUtils.useDateFormat(strDateFormat, b24HourClock);

	}
	@Override
	protected void onPause() {
		// Since this screen finishes whenever it loses the foreground, returning to the app never
		// resumes it.
		super.onPause();
		
		// Always finish when leaving this screen
		this.finish();
	}
}
