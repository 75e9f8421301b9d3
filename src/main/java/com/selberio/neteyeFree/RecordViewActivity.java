package com.selberio.neteyeFree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.selberio.neteyeFree.background.BackgroundRecord;
import com.selberio.neteyeFree.background.RecordService;
import com.selberio.neteyeFree.background.RecordStatus;
import com.selberio.neteyeFree.background.RecordStatusListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The record mode screen: turns recording on and off, shows what RecordStatus reports and the last
 * frame recorded of the chosen camera, and leads to the record settings, help and playback.
 * Record mode in Settings is the wish to record: while it is set, this screen keeps RecordService
 * started.
 */
public class RecordViewActivity extends Activity implements RecordStatusListener {
	static final String TAG = RecordViewActivity.class.getSimpleName();
	static final long REFRESH_MILLIS = 1000;

	SharedPreferences _prefs;
	Settings _settings;
	Handler _handler = new Handler();
	Button _btnToggle;
	TextView _txtStatus;
	TextView _txtFreeSpace;
	TextView _txtTotalFps;
	Spinner _spinnerCamera;
	ImageView _imageLast;
	/** The url root of each enabled camera, in the spinner's order: the key of its last frame. */
	List<String> _urlRoots = new ArrayList<String>();

	Runnable _refresh = new Runnable() {
		@Override
		public void run() {
			updateViews();
			_handler.postDelayed(this, REFRESH_MILLIS);
		}
	};

	public static Intent createIntent(Context context) {
		return new Intent(context, RecordViewActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_view);
		setTitle(R.string.record_view_title);
		_prefs = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
		_settings = Settings.createFromSharedPreferences(_prefs);

		_btnToggle = (Button)findViewById(R.id.btn_toogle_on_off);
		_txtStatus = (TextView)findViewById(R.id.text_status);
		_txtFreeSpace = (TextView)findViewById(R.id.text_free_space);
		_txtTotalFps = (TextView)findViewById(R.id.text_total_fps);
		_spinnerCamera = (Spinner)findViewById(R.id.spinner_camera);
		_imageLast = (ImageView)findViewById(R.id.image_last);

		List<String> names = new ArrayList<String>();
		WebCamCamerasDb dbHelper = new WebCamCamerasDb(this);
		dbHelper.open();
		for(CameraRow row : dbHelper.fetchAllRows(true)) {
			names.add(row.name);
			_urlRoots.add(CameraFactory.getSingleton().createCamera(this, row.type, row.url, row.username, row.password, row.camInstance).getUrlRoot());
		}
		dbHelper.close();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_spinnerCamera.setAdapter(adapter);

		_btnToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRecordMode(!_settings.getRecordMode());
			}
		});

		BackgroundRecord.updateDiskUsage(this, RecordSettings.getSingleton(this).getRecordPath());
	}

	@Override
	protected void onResume() {
		super.onResume();
		RecordStatus.getSingleton().addRecordStatusListener(this);
		// Record mode set elsewhere (the snapshot dialog, a boot, new settings) starts recording here.
		if(_settings.getRecordMode() && !BackgroundRecord.getSingleton().isRunning()) {
			setRecordMode(true);
		}
		_handler.post(_refresh);
	}

	@Override
	protected void onPause() {
		super.onPause();
		RecordStatus.getSingleton().removeRecordStatusListener(this);
		_handler.removeCallbacks(_refresh);
	}

	/**
	 * The free version does not record: turning it on then only says so.
	 */
	void setRecordMode(boolean bOn) {
		if(bOn && !UpgradeUtils.isUpgraded(this)) {
			Toast.makeText(this, R.string.determine_type_upgrade, Toast.LENGTH_LONG).show();
			return;
		}
		_settings.setRecordMode(bOn);
		_settings.saveToSharedPreferences(_prefs);
		if(bOn) {
			RecordService.actionStartService(this);
		} else {
			RecordService.actionStopService(this);
		}
		updateViews();
	}

	void updateViews() {
		RecordStatus status = RecordStatus.getSingleton();
		_btnToggle.setText(_settings.getRecordMode() ? R.string.record_stop : R.string.record_start);
		_txtStatus.setText(status.getStatus());
		_txtFreeSpace.setText(status.getFreeUnits() + " (" + status.getFreePercent() + ")");
		_txtTotalFps.setText(status.getTotalFps() == null ? "" : status.getTotalFps());
		int iCamera = _spinnerCamera.getSelectedItemPosition();
		if(iCamera >= 0 && iCamera < _urlRoots.size()) {
			Bitmap b = LastBitmapCache.getLastBitmap(_urlRoots.get(iCamera));
			if(b != null) {
				_imageLast.setImageBitmap(b);
			}
		}
	}

	@Override
	public void onStatusChange(String strStatus, boolean bCurrStatusIsError) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateViews();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.record_view_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.playback_interface:
			startActivity(PlaybackViewActivity.createIntent(this));
			return true;
		case R.id.record_option_settings:
			// the settings and the help come back here when they finish
			startActivity(RecordSettingsActivity.createIntent(this));
			finish();
			return true;
		case R.id.help:
			startActivity(RecordHelpActivity.createIntent(this, false));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Out of record mode, Back goes on to the viewers; in it, recording goes on in the background.
		if(keyCode == KeyEvent.KEYCODE_BACK && !_settings.getRecordMode()) {
			WebCamViewerActivity.startNextActivity(this, _settings, -1);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
