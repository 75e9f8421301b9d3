/*
 * Fills the pickers from the camera database, the tracker's date list and two resource arrays,
 * then runs a first search so a frame shows on open. All playback state lives in _tracker. This
 * activity drives the tracker from the buttons and from one Runnable on _handler that posts itself
 * again, and redraws through showCurrentImage. Every change of speed or mode goes through
 * restartPlayback, which keeps at most one step pending.
 */
package com.selberio.neteyeFree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.selberio.neteyeFree.background.BackgroundRecord;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Plays back the recorded frames: a search by camera, date, hour and minute places the
 * PlaybackTracker, and play, pause, fast forward and fast rewind step it through the frames in
 * time order, across minutes and dates.
 */
public class PlaybackViewActivity extends Activity {
	static final String TAG = PlaybackViewActivity.class.getSimpleName();

	/**
	 * Holds position and speed; the step Runnable, the buttons, the search and the menu all read
	 * and move this same tracker.
	 */
	PlaybackTracker _tracker;
	Handler _handler = new Handler();
	Spinner _spinnerCamera;
	Spinner _spinnerDate;
	Spinner _spinnerHour;
	Spinner _spinnerMinute;
	ImageView _imageView;
	TextView _txtCameraName;
	TextView _txtDatetime;
	TextView _txtSpeed;
	float _fZoom = 1;

	/** Shows the next frame in the playback direction, at the tracker's frames per second. */
	Runnable _step = new Runnable() {
		@Override
		public void run() {
			int iFps = _tracker.getFramesPerSecond();
			// The sign of the speed picks the direction: positive steps one frame forward,
			// negative one frame back.
			boolean bMore = (iFps > 0) ? _tracker.imageStepForward(1) : _tracker.imageStepBackward(1);
			if(bMore) {
				// Posts itself again after 1000 / |fps| milliseconds: at x4 it waits 250 ms, at
				// x-8 it waits 125 ms and moves backwards.
				_handler.postDelayed(this, 1000 / Math.abs(iFps));
			} else {
				_tracker.playbackStop();
			}
			// Also runs after the stop, so the last frame and the speed label match the tracker's
			// final state.
			showCurrentImage();
		}
	};

	public static Intent createIntent(Context context) {
		return new Intent(context, PlaybackViewActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playback_view);
		setTitle(R.string.playback_view_title);
		_tracker = new PlaybackTracker(RecordSettings.getSingleton(this));

		_spinnerCamera = (Spinner)findViewById(R.id.spinner_camera);
		_spinnerDate = (Spinner)findViewById(R.id.date);
		_spinnerHour = (Spinner)findViewById(R.id.hour);
		_spinnerMinute = (Spinner)findViewById(R.id.minute);
		_imageView = (ImageView)findViewById(R.id.imageView);
		_txtCameraName = (TextView)findViewById(R.id.camera_name);
		_txtDatetime = (TextView)findViewById(R.id.datetime);
		_txtSpeed = (TextView)findViewById(R.id.speed);

		// the cameras by name, each standing for its record directory
		List<SpinnerUtils.Option<String>> cameras = new ArrayList<SpinnerUtils.Option<String>>();
		WebCamCamerasDb dbHelper = new WebCamCamerasDb(this);
		dbHelper.open();
		for(CameraRow row : dbHelper.fetchAllRows(false)) {
			// The spinner shows the camera name, while its value is the record directory name that
			// the tracker searches in.
			cameras.add(new SpinnerUtils.Option<String>(row.name, BackgroundRecord.createDirNameForCameraRow(row)));
		}
		dbHelper.close();
		setAdapter(_spinnerCamera, cameras);
		// newest date first
		setAdapter(_spinnerDate, _tracker.getFilenamesDate());
		setAdapter(_spinnerHour, SpinnerUtils.loadSpinnerOptions(this, R.array.playback_hour_entries, R.array.playback_hour_values, String.class));
		setAdapter(_spinnerMinute, SpinnerUtils.loadSpinnerOptions(this, R.array.playback_minute_entries, R.array.playback_minute_values, String.class));

		findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		findViewById(R.id.btnPlay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button first changes the tracker's mode, then restartPlayback schedules the
				// step again at the new speed.
				_tracker.playbackPlay();
				restartPlayback();
			}
		});
		findViewById(R.id.btnPause).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_tracker.playbackStop();
				restartPlayback();
			}
		});
		findViewById(R.id.btnFastFwd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_tracker.playbackFastForward();
				restartPlayback();
			}
		});
		findViewById(R.id.btnFastRew).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_tracker.playbackFastRewind();
				restartPlayback();
			}
		});
		findViewById(R.id.btnSwitchCamera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Runnable redraws once the tracker has switched; restartPlayback below then
				// schedules the step at the current speed.
				_tracker.switchCamera(PlaybackViewActivity.this, new Runnable() {
					@Override
					public void run() {
						showCurrentImage();
					}
				});
				restartPlayback();
			}
		});

		search();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	void setAdapter(Spinner spinner, List items) {
		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	void search() {
		// Playback stops and the pending step is dropped before the move, so a queued step can't
		// advance past the new position.
		_tracker.playbackStop();
		restartPlayback();
		String strCameraDirName = (_spinnerCamera.getCount() > 0) ? (String)SpinnerUtils.getSpinnerValue(_spinnerCamera) : null;
		// getSelectedItemPosition gives -1 when nothing is selected, as with an empty date list;
		// it is clamped to 0.
		int iDateIndex = Math.max(0, _spinnerDate.getSelectedItemPosition());
		_tracker.doSearch(strCameraDirName, iDateIndex, (String)SpinnerUtils.getSpinnerValue(_spinnerHour), (String)SpinnerUtils.getSpinnerValue(_spinnerMinute));
		showCurrentImage();
	}

	/** Stops the pending step and, while the tracker has a speed, steps again at that speed. */
	void restartPlayback() {
		// Removing first keeps a single chain of steps: without it, each press would add another
		// chain and multiply the speed.
		_handler.removeCallbacks(_step);
		int iFps = _tracker.getFramesPerSecond();
		// At speed 0 nothing is posted, which is how pause and stop end playback.
		if(iFps != 0) {
			_handler.postDelayed(_step, 1000 / Math.abs(iFps));
		}
		showSpeed();
	}

	void showSpeed() {
		int iFps = _tracker.getFramesPerSecond();
		// Shows x and the signed speed, such as x4 or x-8, and stays empty when stopped.
		_txtSpeed.setText(iFps == 0 ? "" : ("x" + iFps));
	}

	void showCurrentImage() {
		showSpeed();
		File fImage = _tracker.getCurrentImageFile();
		Bitmap b = null;
		if(fImage != null) {
			// decodeFile gives null for a file it cannot read, which falls through to the
			// not-available bitmap below.
			b = BitmapFactory.decodeFile(fImage.getAbsolutePath());
			_txtCameraName.setText(_tracker.getCameraDirName());
			// the file name starts with the time it was recorded: yyyyMMdd_HHmmss
			Date dateFrame = null;
			try {
				// DateFormat.parse(String) stops after the pattern and ignores the rest of the
				// name, such as the extension; on failure dateFrame stays null and is passed on as
				// null.
				dateFrame = new SimpleDateFormat("yyyyMMdd_HHmmss").parse(fImage.getName());
			} catch(Exception e) {
			}
			_txtDatetime.setText(StringUtils.dateTimeToString(dateFrame));
		} else {
			_txtCameraName.setText("");
			_txtDatetime.setText("");
		}
		_imageView.setImageBitmap(b != null ? b : LastBitmapCache.getBitmapNotAvailable(getResources()));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping and removing the step here keeps the handler from stepping frames while the
		// activity is not in front.
		_tracker.playbackStop();
		restartPlayback();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.playback_view_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		File fImage = _tracker.getCurrentImageFile();
		switch(item.getItemId()) {
		case R.id.snapshot:
			if(fImage != null) {
				Settings settings = Settings.createFromSharedPreferences(getSharedPreferences("SharedPrefs", MODE_PRIVATE));
				SnapshotUtils.saveRecordedFile(this, settings, fImage);
			}
			return true;
		case R.id.emailFrame:
			if(fImage != null) {
				try {
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("image/jpeg");
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Recorded frame from: " + _tracker.getCameraDirName());
					sendIntent.putExtra(Intent.EXTRA_TEXT, "IP Cam Viewer recorded frame: " + fImage.getName());
					// The frame is attached as a file Uri of its absolute path; if no sender can
					// be started, the toast is shown instead.
					sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fImage.getAbsolutePath()));
					startActivity(sendIntent);
				} catch(Exception ex) {
					Toast.makeText(this, R.string.failed_launch_email, Toast.LENGTH_LONG).show();
				}
			}
			return true;
		case R.id.dig_zoom:
			// 1x, 2x, 4x, then back to 1x, about the middle of the frame
			_fZoom = (_fZoom >= 4) ? 1 : _fZoom * 2;
			_imageView.setScaleX(_fZoom);
			_imageView.setScaleY(_fZoom);
			return true;
		case R.id.convert_to_video:
			if(fImage != null) {
				// Playback stops first, so the tracker's position stays put while the tracker is
				// handed to the conversion screen.
				_tracker.playbackStop();
				restartPlayback();
				startActivity(ConvertToVideoFileActivity.createIntent(this, _tracker));
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
